/*
 * Stand-in for the ralronex core library, which is not served anywhere: only what the outbox calls.
 */
package br.com.ralronex.core.audit;

import lombok.Value;

/**
 * De onde veio uma alteração.
 */
@Value
public class RabbitAuditSnapshot {
    String originApplication;
}
