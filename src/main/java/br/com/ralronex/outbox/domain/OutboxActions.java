package br.com.ralronex.outbox.domain;

/**
 * O que aconteceu com a entidade publicada.
 */
public enum OutboxActions {
    CREATE,
    UPDATE,
    DELETE
}
