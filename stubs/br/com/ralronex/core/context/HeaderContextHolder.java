/*
 * Stand-in for the ralronex core library, which is not served anywhere: only what the outbox calls.
 */
package br.com.ralronex.core.context;

import java.util.HashMap;
import java.util.Map;

/**
 * Headers de contexto da thread atual.
 */
public final class HeaderContextHolder {

    private static final ThreadLocal<Map<String, String>> HEADERS = ThreadLocal.withInitial(HashMap::new);

    private HeaderContextHolder() {
    }

    public static void setHeaders(Map<String, String> headers) {
        HEADERS.set(new HashMap<>(headers));
    }

    public static void addHeader(String name, String value) {
        HEADERS.get().put(name, value);
    }

    public static Map<String, String> getHeaders() {
        return HEADERS.get();
    }

    public static void resetHeaders() {
        HEADERS.remove();
    }
}
