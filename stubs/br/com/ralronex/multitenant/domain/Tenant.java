/*
 * Stand-in for the ralronex multitenant library, which is not served anywhere: only what the outbox calls.
 */
package br.com.ralronex.multitenant.domain;

import lombok.Value;

@Value
public class Tenant {
    String id;
    boolean ativo;
}
