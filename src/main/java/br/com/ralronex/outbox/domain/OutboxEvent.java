package br.com.ralronex.outbox.domain;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OutboxEvent {

    private UUID id;

    private LocalDateTime occurredOn;

    private String key;

    private String aggregateType;

    private String aggregateId;

    private OutboxActions action;

    /** Entity event as JSON. */
    private String payload;

    /** Context and audit headers as JSON, or null. */
    private String headers;
}
