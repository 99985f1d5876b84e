/*
 * Stand-in for the ralronex multitenant library, which is not served anywhere: only what the outbox calls.
 */
package br.com.ralronex.multitenant.filter;

import br.com.ralronex.multitenant.domain.Tenant;

/**
 * Tenant atual da thread.
 */
public final class TenantContextHolder {

    private static final ThreadLocal<Tenant> TENANT = new ThreadLocal<>();

    private TenantContextHolder() {
    }

    public static void setTenant(Tenant tenant) {
        TENANT.set(tenant);
    }

    public static Tenant getTenant() {
        return TENANT.get();
    }

    public static void resetTenant() {
        TENANT.remove();
    }
}
