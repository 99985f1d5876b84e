package br.com.ralronex.outbox.domain;

/**
 * Evento de uma entidade publicado pelo serviço. É serializado, inteiro ou por uma view JSON, como
 * payload do {@link OutboxEvent}.
 *
 * @param <ID> Tipo do id do agregado
 */
public interface EntityEvent<ID> {

    ID getId();

    /**
     * @return Tipo do agregado, que dá nome à exchange de destino.
     */
    String getAggregateType();
}
