/*
 * Stand-in for the ralronex core library, which is not served anywhere: only what the outbox calls.
 */
package br.com.ralronex.core.audit;

import java.util.HashMap;
import java.util.Map;

/**
 * Converte o snapshot de auditoria em headers da mensagem e de volta.
 */
public final class RabbitAuditHeaders {

    public static final String ORIGIN_APPLICATION = "X-AUDIT-Origin-Application";

    private RabbitAuditHeaders() {
    }

    public static Map<String, String> toHeaders(RabbitAuditSnapshot snapshot) {
        final Map<String, String> headers = new HashMap<>();
        if (snapshot != null && snapshot.getOriginApplication() != null) {
            headers.put(ORIGIN_APPLICATION, snapshot.getOriginApplication());
        }
        return headers;
    }

    public static RabbitAuditSnapshot fromHeaders(Map<String, String> headers) {
        final String origin = headers.get(ORIGIN_APPLICATION);
        return origin != null ? new RabbitAuditSnapshot(origin) : null;
    }
}
