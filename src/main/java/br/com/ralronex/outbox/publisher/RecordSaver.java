/*
 * Lets the application save its own outbox entity subclass through its own repository.
 */
package br.com.ralronex.outbox.publisher;

import br.com.ralronex.outbox.domain.OutboxRecord;

/**
 * Grava a entidade outbox.
 */
@FunctionalInterface
public interface RecordSaver {
    void accept(OutboxRecord outboxRecord);
}
