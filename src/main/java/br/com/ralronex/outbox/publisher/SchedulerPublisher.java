/*
 * On a schedule, loads every outbox row sorted by occurredOn ascending, sends each as an event and
 * deletes it, all in one JPA transaction. If send throws, the loop stops and the transaction rolls
 * back the deletes made so far. Rows already sent stay in the table and are sent again on the next
 * run.
 */
package br.com.ralronex.outbox.publisher;

import br.com.ralronex.outbox.domain.OutboxRecord;
import br.com.ralronex.outbox.repository.OutboxEventRepository;

import javax.persistence.EntityManagerFactory;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Sort;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Envia, do mais antigo ao mais novo, os registros pendentes do outbox e remove cada um enviado.
 */
@Slf4j
public class SchedulerPublisher {

    private final OutboxEventRepository<OutboxRecord> outboxEventRepository;

    private final TransactionTemplate txTemplate;

    private final MessageSender messageSender;

    public SchedulerPublisher(OutboxEventRepository<OutboxRecord> outboxEventRepository,
            EntityManagerFactory entityManagerFactory, MessageSender messageSender) {
        this.outboxEventRepository = outboxEventRepository;
        // The transaction manager is built from the entity manager factory, apart from any
        // transaction manager bean in the context.
        this.txTemplate = new TransactionTemplate(new JpaTransactionManager(entityManagerFactory));
        this.messageSender = messageSender;
    }

    /**
     * fixedDelay counts from the end of the previous run, so runs never overlap.
     */
    @Scheduled(fixedDelay = 1000)
    public void publishPending() {
        this.txTemplate.executeWithoutResult(status ->
                this.outboxEventRepository.findAll(Sort.by("occurredOn")).forEach(outboxRecord -> {
                    log.debug("Enviando o registro pendente {} do outbox", outboxRecord.getId());
                    this.messageSender.send(outboxRecord.toEvent());
                    this.outboxEventRepository.delete(outboxRecord);
                }));
    }
}
