/*
 * Stand-in for the ralronex core library, which is not served anywhere: only what the outbox calls.
 */
package br.com.ralronex.core.audit;

/**
 * Snapshot de auditoria da thread atual.
 */
public final class RabbitAuditContext {

    private static final ThreadLocal<RabbitAuditSnapshot> SNAPSHOT = new ThreadLocal<>();

    private RabbitAuditContext() {
    }

    public static void set(RabbitAuditSnapshot snapshot) {
        SNAPSHOT.set(snapshot);
    }

    public static RabbitAuditSnapshot get() {
        return SNAPSHOT.get();
    }

    public static void clear() {
        SNAPSHOT.remove();
    }
}
