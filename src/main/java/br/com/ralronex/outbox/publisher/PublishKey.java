package br.com.ralronex.outbox.publisher;

/**
 * Fornece a chave de particionamento do evento.
 */
@FunctionalInterface
public interface PublishKey {
    String get();
}
