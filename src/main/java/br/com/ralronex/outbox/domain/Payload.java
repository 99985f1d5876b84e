package br.com.ralronex.outbox.domain;

/**
 * Marca o tipo em que o consumer lê o payload do evento.
 */
public interface Payload {
}
