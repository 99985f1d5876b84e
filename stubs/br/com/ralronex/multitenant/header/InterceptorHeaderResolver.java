/*
 * Stand-in for the ralronex multitenant library, which is not served anywhere: only what the outbox calls.
 */
package br.com.ralronex.multitenant.header;

import java.util.Map;

public interface InterceptorHeaderResolver {
    Map<String, String> resolveHeaders();
}
