/*
 * Mapped superclass holding the outbox columns that the application's entity inherits. ofEvent
 * copies all eight fields of an OutboxEvent into the record, and toEvent builds a new event from
 * them. A record therefore carries an event field for field between saving and sending.
 */
package br.com.ralronex.outbox.domain;

import java.time.LocalDateTime;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.Setter;

/**
 * Registro do outbox. A entidade outbox da aplicação estende esta classe.
 */
@Getter
@Setter
@MappedSuperclass
public abstract class OutboxRecord {

    /** Binário de 16 bytes: sem tamanho, alguns bancos completam o UUID e ele não é mais achado. */
    @Id
    @Column(length = 16)
    private UUID id;

    private LocalDateTime occurredOn;

    /**
     * The column name avoids key, a reserved word in MySQL.
     */
    @Column(name = "event_key")
    private String key;

    private String aggregateType;

    private String aggregateId;

    /**
     * The action is stored by constant name, so reordering OutboxActions leaves stored rows valid,
     * but renaming a constant does not.
     */
    @Enumerated(EnumType.STRING)
    private OutboxActions action;

    /**
     * text leaves the JSON payload unbounded in length.
     */
    @Column(columnDefinition = "text")
    private String payload;

    @Column(columnDefinition = "text")
    private String headers;

    public void ofEvent(OutboxEvent event) {
        this.id = event.getId();
        this.occurredOn = event.getOccurredOn();
        this.key = event.getKey();
        this.aggregateType = event.getAggregateType();
        this.aggregateId = event.getAggregateId();
        this.action = event.getAction();
        this.payload = event.getPayload();
        this.headers = event.getHeaders();
    }

    public OutboxEvent toEvent() {
        // The arguments follow the field order of OutboxEvent's all-args constructor. Adding or
        // reordering a field there changes this call.
        return new OutboxEvent(id, occurredOn, key, aggregateType, aggregateId, action, payload, headers);
    }
}
