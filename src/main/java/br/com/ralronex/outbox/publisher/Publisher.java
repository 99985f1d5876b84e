/*
 * The publish overloads combine several options: no key, a fixed String key or a PublishKey
 * supplier; an optional JSON view class limiting which event fields are serialized; and an
 * optional record class with its own saver.
 */
package br.com.ralronex.outbox.publisher;

import br.com.ralronex.outbox.domain.EntityEvent;
import br.com.ralronex.outbox.domain.OutboxActions;
import br.com.ralronex.outbox.domain.OutboxRecord;

import java.util.Optional;
import java.util.function.Consumer;

/**
 * Publica eventos de entidade no outbox, na transação de quem chama.
 */
public interface Publisher {

    void publish(OutboxActions action, EntityEvent<?> entityEvent);

    /**
     * The tests pass Optional.of(Public.class) and expect fields without that view, such as
     * secret, to arrive as null.
     */
    void publish(OutboxActions action, EntityEvent<?> entityEvent, Optional<Class<?>> entityEventViewClass);

    void publish(OutboxActions action, String key, EntityEvent<?> entityEvent);

    void publish(OutboxActions action, PublishKey key, EntityEvent<?> entityEvent);

    void publish(OutboxActions action, String key, EntityEvent<?> entityEvent, Optional<Class<?>> entityEventViewClass);

    void publish(OutboxActions action, PublishKey key, EntityEvent<?> entityEvent, Optional<Class<?>> entityEventViewClass);

    <T extends OutboxRecord> void publish(OutboxActions action, String key, EntityEvent<?> entityEvent, Class<T> recordEntityClass, Consumer<T> recordSaver);

    <T extends OutboxRecord> void publish(OutboxActions action, String key, EntityEvent<?> entityEvent, Optional<Class<?>> entityEventViewClass, Class<T> recordEntityClass, Consumer<T> recordSaver);

    /**
     * Apenas grava o registro; o envio fica a cargo do {@link SchedulerPublisher}.
     */
    void publishOnPolling(OutboxActions action, EntityEvent<?> entityEvent);
}
