package br.com.ralronex.outbox.repository;

import br.com.ralronex.outbox.domain.OutboxRecord;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * O repositório da entidade outbox da aplicação estende esta interface.
 */
@NoRepositoryBean
public interface OutboxEventRepository<T extends OutboxRecord> extends JpaRepository<T, UUID> {
}
