package br.com.ralronex.outbox.hook;

/**
 * Exceção de processamento de um {@link OutBoxBeforeProcessHook}.
 */
public class OutBoxHookException extends Exception {
}
