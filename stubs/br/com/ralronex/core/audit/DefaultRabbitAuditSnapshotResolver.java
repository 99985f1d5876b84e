/*
 * Stand-in for the ralronex core library, which is not served anywhere: only what the outbox calls.
 */
package br.com.ralronex.core.audit;

import lombok.RequiredArgsConstructor;

import org.springframework.core.env.Environment;

/**
 * O snapshot do contexto, quando há um (um consumer que publica adiante), senão um com o nome desta
 * aplicação.
 */
@RequiredArgsConstructor
public class DefaultRabbitAuditSnapshotResolver implements RabbitAuditSnapshotResolver {

    private final Environment environment;

    @Override
    public RabbitAuditSnapshot resolve() {
        final RabbitAuditSnapshot current = RabbitAuditContext.get();
        return current != null ? current
                : new RabbitAuditSnapshot(this.environment.getProperty("spring.application.name"));
    }
}
