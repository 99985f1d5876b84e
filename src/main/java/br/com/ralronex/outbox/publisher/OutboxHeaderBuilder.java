package br.com.ralronex.outbox.publisher;

import br.com.ralronex.core.audit.RabbitAuditHeaders;
import br.com.ralronex.core.audit.RabbitAuditSnapshotResolver;
import br.com.ralronex.multitenant.header.InterceptorHeaderResolver;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Monta o JSON dos headers de contexto a serem gravados na entidade outbox no momento do publish.
 *
 * Reune duas fontes de metadados no mesmo JSON:
 * 1. Headers de contexto capturados pelo {@link InterceptorHeaderResolver};
 * 2. Headers de auditoria obtidos do snapshot do {@link RabbitAuditSnapshotResolver}.
 *
 * Politica de falha: best-effort. Se algo der errado ao resolver a auditoria, ou
 * serializar o JSON, ignora a etapa e retorna null em vez de cair.
 */
@RequiredArgsConstructor
@Slf4j
public class OutboxHeaderBuilder {

    private final ObjectMapper objectMapper;
    private final InterceptorHeaderResolver headerResolver;
    private final RabbitAuditSnapshotResolver auditSnapshotResolver;

    /**
     * @return JSON com os headers de contexto/auditoria a persistir na entidade outbox, ou null
     * se nao houver headers ou nao conseguir serializar.
     */
    public String buildHeaders() {
        // LinkedHashMap keeps insertion order, so the JSON lists context headers before audit
        // headers.
        final Map<String, String> headers = new LinkedHashMap<>();

        // Headers de contexto
        if (this.headerResolver != null) {
            final Map<String, String> ctxHeaders = this.headerResolver.resolveHeaders();
            if (ctxHeaders != null) {
                headers.putAll(ctxHeaders);
            }
        }

        // Headers de auditoria. Best-effort: uma falha ao resolver o snapshot apenas e logada.
        if (this.auditSnapshotResolver != null) {
            try {
                // Added after the context headers, so an audit header with the same name
                // overwrites the context value.
                headers.putAll(RabbitAuditHeaders.toHeaders(this.auditSnapshotResolver.resolve()));
            } catch (RuntimeException e) {
                log.error("Não foi possível resolver o snapshot de auditoria do outbox", e);
            }
        }

        // With no headers the record gets null instead of an empty JSON object.
        if (headers.isEmpty()) {
            return null;
        }

        try {
            return this.objectMapper.writeValueAsString(headers);
        } catch (Exception e) {
            log.error("Não foi possível serializar os headers de contexto do outbox", e);
            return null;
        }
    }

}
