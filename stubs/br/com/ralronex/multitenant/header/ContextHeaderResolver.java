/*
 * Stand-in for the ralronex multitenant library, which is not served anywhere: only what the outbox calls.
 */
package br.com.ralronex.multitenant.header;

import br.com.ralronex.core.context.HeaderContextHolder;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.env.Environment;

/**
 * Os headers de contexto do {@link HeaderContextHolder}, para que seguam adiante com o evento.
 */
public class ContextHeaderResolver implements InterceptorHeaderResolver {

    public ContextHeaderResolver(Environment environment) {
    }

    @Override
    public Map<String, String> resolveHeaders() {
        return new HashMap<>(HeaderContextHolder.getHeaders());
    }
}
