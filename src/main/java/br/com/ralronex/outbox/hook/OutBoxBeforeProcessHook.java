package br.com.ralronex.outbox.hook;

import br.com.ralronex.outbox.domain.OutboxEvent;

import java.util.Map;

/**
 * Interface para definir um hook que será chamado antes da mensagem ser processada.
 * Caso a mensagem não deve ser processada, o hook deve retornar false.
 */
public interface OutBoxBeforeProcessHook {

    /**
     * Processa o evento atual.
     * @param event O evento a ser processado.
     * @param headers Headers do evento.
     * @return true se o evento deve ser processado, false caso contrário.
     * @throws OutBoxHookException Exceção de processamento do hook.
     */
    boolean process(OutboxEvent event, Map<String, Object> headers) throws OutBoxHookException;

}
