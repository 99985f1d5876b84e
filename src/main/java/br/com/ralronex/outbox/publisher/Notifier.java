package br.com.ralronex.outbox.publisher;

import br.com.ralronex.outbox.domain.OutboxEvent;
import br.com.ralronex.outbox.domain.OutboxRecord;
import br.com.ralronex.outbox.repository.OutboxEventRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Envia o evento levantado pelo {@link PublisherImpl} depois do commit da transação que o publicou
 * (na hora, se não houver transação) e então remove o seu registro do outbox.
 */
@RequiredArgsConstructor
@Slf4j
public class Notifier {

    private final MessageSender messageSender;

    private final OutboxEventRepository<OutboxRecord> outboxEventRepository;

    /**
     * Roda numa transação própria: a transação que publicou o evento já foi confirmada.
     */
    @TransactionalEventListener(fallbackExecution = true)
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void onOutboxEvent(OutboxEvent event) {
        this.messageSender.send(event);
        // Um registro gravado com classe e saver próprios não está neste repositório.
        this.outboxEventRepository.findById(event.getId()).ifPresent(this.outboxEventRepository::delete);
        log.debug("Evento {} enviado e removido do outbox", event.getId());
    }
}
