/*
 * Stands in for the publisher when the producer is off. Each of the nine methods ignores its key,
 * view, record class and saver and only logs a warning through notPublished. Callers can keep
 * calling publish, but no outbox row is written and no message reaches the broker. The tests
 * expect this bean as Publisher when the context sets no producer properties, with no
 * MessageSender bean.
 */
package br.com.ralronex.outbox.publisher;

import br.com.ralronex.outbox.domain.EntityEvent;
import br.com.ralronex.outbox.domain.OutboxActions;
import br.com.ralronex.outbox.domain.OutboxRecord;

import java.util.Optional;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * Publisher usado quando o producer está desligado: nada é gravado nem enviado.
 */
@Slf4j
public class PublisherDummyImpl implements Publisher {

    @Override
    public void publish(OutboxActions action, EntityEvent<?> entityEvent) {
        notPublished(action, entityEvent);
    }

    @Override
    public void publish(OutboxActions action, EntityEvent<?> entityEvent, Optional<Class<?>> entityEventViewClass) {
        notPublished(action, entityEvent);
    }

    @Override
    public void publish(OutboxActions action, String key, EntityEvent<?> entityEvent) {
        notPublished(action, entityEvent);
    }

    @Override
    public void publish(OutboxActions action, PublishKey key, EntityEvent<?> entityEvent) {
        notPublished(action, entityEvent);
    }

    @Override
    public void publish(OutboxActions action, String key, EntityEvent<?> entityEvent, Optional<Class<?>> entityEventViewClass) {
        notPublished(action, entityEvent);
    }

    @Override
    public void publish(OutboxActions action, PublishKey key, EntityEvent<?> entityEvent, Optional<Class<?>> entityEventViewClass) {
        notPublished(action, entityEvent);
    }

    @Override
    public <T extends OutboxRecord> void publish(OutboxActions action, String key, EntityEvent<?> entityEvent, Class<T> recordEntityClass, Consumer<T> recordSaver) {
        notPublished(action, entityEvent);
    }

    @Override
    public <T extends OutboxRecord> void publish(OutboxActions action, String key, EntityEvent<?> entityEvent, Optional<Class<?>> entityEventViewClass, Class<T> recordEntityClass, Consumer<T> recordSaver) {
        notPublished(action, entityEvent);
    }

    /**
     * Here polling stores nothing either, so SchedulerPublisher has no row to find.
     */
    @Override
    public void publishOnPolling(OutboxActions action, EntityEvent<?> entityEvent) {
        notPublished(action, entityEvent);
    }

    /**
     * Only the action and aggregate type are logged. A null entityEvent throws
     * NullPointerException at getAggregateType.
     */
    private void notPublished(OutboxActions action, EntityEvent<?> entityEvent) {
        log.warn("Producer do outbox desligado: o evento {} {} não foi publicado", action, entityEvent.getAggregateType());
    }
}
