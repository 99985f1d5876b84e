/*
 * Stand-in for the ralronex core library, which is not served anywhere: only what the outbox calls.
 */
package br.com.ralronex.core.audit;

public interface RabbitAuditSnapshotResolver {
    RabbitAuditSnapshot resolve();
}
