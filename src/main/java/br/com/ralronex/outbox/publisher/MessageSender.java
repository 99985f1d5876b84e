package br.com.ralronex.outbox.publisher;

import br.com.ralronex.outbox.domain.OutboxEvent;

/**
 * Envia o evento do outbox ao broker.
 */
public interface MessageSender {
    void send(OutboxEvent outboxEvent);
}
