/*
 * Stand-in for the ralronex multitenant library, which is not served anywhere: only what the outbox calls.
 */
package br.com.ralronex.multitenant.client;

import br.com.ralronex.multitenant.domain.Tenant;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Cadastro de tenants em memória, com os tenants dados ao construtor.
 */
public class TenantClient {

    private final Map<String, Tenant> tenants = new HashMap<>();

    public TenantClient(Tenant... tenants) {
        for (Tenant tenant : tenants) {
            this.tenants.put(tenant.getId(), tenant);
        }
    }

    public Optional<Tenant> getTenant(String id) {
        return Optional.ofNullable(this.tenants.get(id));
    }
}
