/*
 * Records entity changes in an outbox. Every public publish overload fills in its missing
 * arguments and funnels into internalPublish, which serializes the event to JSON, wraps it in an
 * OutboxEvent with context headers from OutboxHeaderBuilder, and stores it through a record
 * factory and a saver. It then raises the event as a Spring application event. Overloads without a
 * key fall back to defaultKey, and those without a record class fall back to
 * defaultRecordEntityClass and defaultRecordSaver, all given at construction. publishOnPolling
 * follows the same path but only stores the record and raises no event.
 */
package br.com.ralronex.outbox.publisher;

import br.com.ralronex.outbox.domain.EntityEvent;
import br.com.ralronex.outbox.domain.OutboxActions;
import br.com.ralronex.outbox.domain.OutboxEvent;
import br.com.ralronex.outbox.domain.OutboxRecord;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.time.LocalDateTime;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.messaging.MessagingException;
import org.springframework.util.Assert;

@RequiredArgsConstructor
@Slf4j
public class PublisherImpl implements Publisher {

    private final ApplicationEventPublisher applicationEventPublisher;

    private final ObjectMapper objectMapper;

    /**
     * Supplies a new OutboxRecord for each publish that uses the defaults; defaultRecordSaver then
     * receives that same instance.
     */
    private final RecordEntityClass defaultRecordEntityClass;

    private final RecordSaver defaultRecordSaver;

    /**
     * Partition key used by the overloads that take none; if it is null, those overloads stop at
     * Assert.notNull.
     */
    private final PublishKey defaultKey;

    /**
     * Called once per publish; when it returns null, the stored event carries no headers.
     */
    private final OutboxHeaderBuilder headerBuilder;

    @Override
    public void publish(OutboxActions action, EntityEvent<?> entityEvent) {
        publish(action, entityEvent, Optional.empty());
    }

    @Override
    public void publish(OutboxActions action, EntityEvent<?> entityEvent, Optional<Class<?>> entityEventViewClass) {
        // Assert.notNull throws IllegalArgumentException with this message, so a missing default
        // key fails before anything is serialized or stored.
        Assert.notNull(this.defaultKey, "defaultKey é obrigatória.");
        publish(action, this.defaultKey, entityEvent, entityEventViewClass);
    }

    @Override
    public void publish(OutboxActions action, String key, EntityEvent<?> entityEvent) {
        // A plain string key is wrapped in a lambda, so every path reads the key the same way
        // through PublishKey.
        publish(action, () -> key, entityEvent, Optional.empty());
    }

    @Override
    public void publish(OutboxActions action, PublishKey key, EntityEvent<?> entityEvent) {
        publish(action, key, entityEvent, Optional.empty());
    }

    @Override
    public void publish(OutboxActions action, String key, EntityEvent<?> entityEvent, Optional<Class<?>> entityEventViewClass) {
        publish(action, () -> key, entityEvent, entityEventViewClass);
    }

    @Override
    public void publish(OutboxActions action, PublishKey key, EntityEvent<?> entityEvent, Optional<Class<?>> entityEventViewClass) {
        // These checks run before serialization, so nothing is written when a required
        // collaborator is missing.
        Assert.notNull(key, "key é obrigatória.");
        Assert.notNull(this.defaultRecordEntityClass, "defaultRecordEntityClass é obrigatório.");
        Assert.notNull(this.defaultRecordSaver, "defaultRecordSaver é obrigatório");

        internalPublish(action, key, entityEvent, entityEventViewClass, this.defaultRecordEntityClass, this.defaultRecordSaver, true);
    }

    @Override
    public <T extends OutboxRecord> void publish(OutboxActions action, String key, EntityEvent<?> entityEvent, Class<T> recordEntityClass, Consumer<T> recordSaver) {
        publish(action, key, entityEvent, Optional.empty(), recordEntityClass, recordSaver);
    }

    @Override
    public <T extends OutboxRecord> void publish(OutboxActions action, String key, EntityEvent<?> entityEvent, Optional<Class<?>> entityEventViewClass, Class<T> recordEntityClass, Consumer<T> recordSaver) {
        // BeanUtils creates a new instance of the caller's class through its no-argument
        // constructor on each call. The cast to T in the saver holds because the record came from
        // that same class.
        internalPublish(
                action,
                () -> key,
                entityEvent,
                entityEventViewClass,
                () -> BeanUtils.instantiateClass(recordEntityClass),
                outboxRecord -> recordSaver.accept((T) outboxRecord),
                true
        );
    }

    /**
     * Publica evento no Outbox
     *
     * @param action             Ação Acontecida
     * @param key                Valor da Chave de particionamento
     * @param entityEvent        Evento
     * @param entityEventViewClass Class de Visualização do Evento
     * @param recordEntityClass  Call Back para Criação da Entidade do Outbox
     * @param recordSaver        Call Back que salva a Entidade Outbox
     * @param emitEvent          Se o evento deve ser emitido para publicação
     * @param <T>                Entidade do Outbox
     */
    protected <T extends OutboxRecord> void internalPublish(OutboxActions action, PublishKey key, EntityEvent<?> entityEvent, Optional<Class<?>> entityEventViewClass, RecordEntityClass recordEntityClass, RecordSaver recordSaver, Boolean emitEvent) {
        // The default writer serializes every property; when a view class is given, Jackson writes
        // only the properties allowed by that view.
        ObjectWriter writer = objectMapper.writer();

        if (entityEventViewClass.isPresent()) {
            writer = objectMapper.writerWithView(entityEventViewClass.get());
        }

        String payload;

        try {
            payload = writer.writeValueAsString(entityEvent);
        } catch (Exception e) {
            // A serialization failure becomes a MessagingException, so no record is stored and no
            // event is raised.
            throw new MessagingException("Creating event error", e);
        }

        // Each call gets a fresh random id and the current local time, and the key is read once
        // here. The aggregate id requires a non-null getId(), and the headers stay null when the
        // builder found nothing or could not serialize them.
        var event = OutboxEvent.builder()
                .id(UUID.randomUUID())
                .occurredOn(LocalDateTime.now())
                .key(key.get())
                .aggregateType(entityEvent.getAggregateType())
                .aggregateId(entityEvent.getId().toString())
                .action(action)
                .payload(payload)
                .headers(this.headerBuilder.buildHeaders())
                .build();

        var outBoxRecord = recordEntityClass.get();
        outBoxRecord.ofEvent(event);

        // The record goes to the saver before the event is raised, so if the saver throws, no
        // listener ever sees the event.
        recordSaver.accept(outBoxRecord);

        log.debug("Sending " + event.toString());

        // Only publishOnPolling passes false; in that case the record is stored and nothing else
        // happens.
        if(emitEvent){
            applicationEventPublisher.publishEvent(event);
        }

    }

    /**
     *  Método que não emite o evento para ser publicado na fila.
     */
    @Override
    public void publishOnPolling(OutboxActions action, EntityEvent<?> entityEvent) {
        internalPublish(action, this.defaultKey, entityEvent, Optional.empty(), this.defaultRecordEntityClass, this.defaultRecordSaver, false);
    }



}
