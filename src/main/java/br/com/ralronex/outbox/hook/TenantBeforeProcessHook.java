package br.com.ralronex.outbox.hook;

import br.com.ralronex.core.context.HeaderContextHolder;
import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.outbox.domain.OutboxEvent;

import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Implementação de {@link OutBoxBeforeProcessHook} para definir o tenant que deve ser utilizado para processar a mensagem.
 * Retorna false caso o tenant não seja encontrado ou não esteja ativo.
 */
@RequiredArgsConstructor
@Slf4j
public class TenantBeforeProcessHook implements OutBoxBeforeProcessHook {

    private final TenantClient tenantClient;

    @Override
    public boolean process(OutboxEvent event, Map<String, Object> headers) {

        // Cleared before any check, so a message that returns false never runs under a tenant left
        // by an earlier message.
        TenantContextHolder.resetTenant();

        // The X-APP-Tenant-ID header takes precedence; only when it is absent does the event key
        // serve as the tenant id.
        final String tenantId = Optional.ofNullable(headers.get("X-APP-Tenant-ID"))
                .map(Object::toString)
                .orElseGet(event::getKey);

        log.debug("Recebendo mensagem para o tenant [{}]", tenantId);

        final Optional<Tenant> tenant = this.tenantClient.getTenant(tenantId);

        // Tenant não pode ser nulo e deve estar ativo. Se não estiver, ele não deve ser processado
        if (tenant.isEmpty()) {
            log.warn("Tenant com id [{}] não foi encontrado", tenantId);
            return false;
        }

        final Tenant tenantValue = tenant.get();

        if (!tenantValue.isAtivo()) {
            log.warn("Tenant com id [{}] não está ativo. A mensagem será ignorada", tenantId);
            return false;
        }

        // The context is set only once the tenant exists and is active.
        HeaderContextHolder.addHeader("X-FORWARDED-HOST", tenantValue.getId());
        TenantContextHolder.setTenant(tenantValue);
        log.debug("O tenant [{}] foi resolvido com sucesso", tenantId);

        return true;
    }

}
