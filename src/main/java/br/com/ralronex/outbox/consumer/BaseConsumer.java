/*
 * Base class for outbox listeners that turns a RabbitMQ message into an OutboxEvent and its typed
 * payload. It hands both to the subclass's process method. For each message, handler restores the
 * header and audit context from the message headers and runs the before-process hooks in list
 * order. It then parses the payload and calls process inside a transaction, and clears the context
 * in all cases. Subclasses choose the payload type through their generic argument and can override
 * rollbackOn to decide whether a failure rolls the transaction back.
 */
package br.com.ralronex.outbox.consumer;

import br.com.ralronex.core.audit.RabbitAuditContext;
import br.com.ralronex.core.audit.RabbitAuditHeaders;
import br.com.ralronex.core.audit.RabbitAuditSnapshot;
import br.com.ralronex.core.context.HeaderContextHolder;
import br.com.ralronex.outbox.domain.OutboxEvent;
import br.com.ralronex.outbox.domain.Payload;
import br.com.ralronex.outbox.hook.OutBoxBeforeProcessHook;
import br.com.ralronex.outbox.hook.OutBoxHookException;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitHandler;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Slf4j
public abstract class BaseConsumer<TPayload extends Payload> {

  private final List<OutBoxBeforeProcessHook> beforeHooks;
  protected final ObjectMapper objectMapper;
  private final TransactionTemplate txTemplate;
  /**
   * Runs before the constructor body and reads the type argument of the direct superclass; for
   * example, class FooConsumer extends BaseConsumer<FooPayload> yields FooPayload.class. This
   * requires a direct subclass with a concrete type argument.
   */
  private final Class<TPayload> payloadType =
      (Class<TPayload>)
          ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];

  protected BaseConsumer(
      List<OutBoxBeforeProcessHook> beforeHooks,
      ObjectMapper objectMapper,
      PlatformTransactionManager transactionManager) {
    this.beforeHooks = beforeHooks;
    this.objectMapper = objectMapper;
    this.txTemplate = new TransactionTemplate(transactionManager);
  }

  /**
   * Default handler of the class-level listener, which receives the raw AMQP message so the body
   * can be parsed here with the shared ObjectMapper.
   */
  @RabbitHandler(isDefault = true)
  public void handler(Message message) throws IOException, OutBoxHookException {
    try {
      log.debug("[R] Received message ==> {}", message);

      OutboxEvent outboxEvent = objectMapper.readValue(message.getBody(), OutboxEvent.class);
      Map<String, Object> headers = message.getMessageProperties().getHeaders();

      log.debug("[R] Received outboxEvent ==> {}", outboxEvent);

      restoreContextHeaders(headers);

      // Hooks run in list order; the first one that returns false ends handling quietly, without
      // processing and without an exception.
      for (OutBoxBeforeProcessHook hook : beforeHooks) {
        log.debug("[R] Executing pre hook ==> {}", hook.getClass().getSimpleName());
        if (!hook.process(outboxEvent, headers)) {
          return;
        }
      }

      // Context and hooks run outside the transaction; only payload parsing and process run inside
      // it.
      runInTransaction(() -> processInsideTransaction(outboxEvent));

    } catch (Exception e) {
      log.error(
          "Erro ao processar o evento do outbox. Message: {}",
          new String(message.getBody(), StandardCharsets.UTF_8),
          e);
      // The exception is rethrown after logging the body as UTF-8 text, so the listener container
      // still sees the failure.
      throw e;
    } finally {
      // Clears the context that restoreContextHeaders set, including on early hook exit and on
      // failure, so it does not carry over to the next message.
      HeaderContextHolder.resetHeaders();
      RabbitAuditContext.clear();
    }
  }

  private void processInsideTransaction(OutboxEvent outboxEvent) throws IOException {
    log.info(
        "[R] Iniciando processamento do evento do outbox: {} action: {} id: {}",
        outboxEvent.getAggregateType(),
        outboxEvent.getAction(),
        outboxEvent.getId());

    String payloadAsString = outboxEvent.getPayload();
    log.debug("[R] Received payloadAsString ==> {}", payloadAsString);

    // The event's payload field holds JSON text, which is parsed a second time into the subclass's
    // payload type.
    TPayload payload = objectMapper.readValue(payloadAsString, payloadType);
    log.debug("[R] Received payload ==> {}", payload);

    process(outboxEvent, payload);

    log.info("[R] Finalizando processamento do evento {} outbox ...", outboxEvent.getAggregateType());
  }

  @FunctionalInterface
  private interface OutboxWork {
    void run() throws IOException;
  }

  /**
   * The lambda cannot throw IOException, so both kinds of failure are stored and rethrown after
   * the template finishes. rollbackOn decides only whether the work is kept, never whether the
   * caller sees the error. If rollbackOn returns false for a RuntimeException, the transaction
   * commits and the same exception is still thrown afterwards.
   */
  private void runInTransaction(OutboxWork work) throws IOException {
    AtomicReference<IOException> caughtIo = new AtomicReference<>();
    AtomicReference<RuntimeException> suppressedRuntime = new AtomicReference<>();
    txTemplate.executeWithoutResult(
        status -> {
          try {
            work.run();
          } catch (IOException e) {
            // The transaction is marked rollback-only instead of throwing, so the template rolls
            // back while the IOException is carried out through caughtIo.
            if (rollbackOn(e)) {
              status.setRollbackOnly();
            }
            caughtIo.set(e);
          } catch (RuntimeException e) {
            // Throwing out of the callback makes TransactionTemplate roll back and propagate the
            // exception directly.
            if (rollbackOn(e)) {
              throw e;
            }
            suppressedRuntime.set(e);
          }
        });
    if (caughtIo.get() != null) {
      throw caughtIo.get();
    }
    if (suppressedRuntime.get() != null) {
      throw suppressedRuntime.get();
    }
  }

  /**
   * By default every failure rolls back; subclasses may override this to commit partial work for
   * chosen exception types.
   */
  protected boolean rollbackOn(Throwable t) {
    return true;
  }

  /**
   * Header values are copied as strings via toString, so an Integer header 3 becomes "3"; headers
   * with null values are skipped.
   */
  private void restoreContextHeaders(Map<String, Object> headers) {
    Map<String, String> contextHeaders = new HashMap<>();
    headers.forEach(
        (key, value) -> {
          if (value != null) {
            contextHeaders.put(key, value.toString());
          }
        });

    HeaderContextHolder.setHeaders(contextHeaders);

    // Restore audit context
    RabbitAuditSnapshot snapshot = RabbitAuditHeaders.fromHeaders(contextHeaders);
    // Without a recognised snapshot in the headers, the audit context is left unset.
    if (snapshot != null) {
      RabbitAuditContext.set(snapshot);
    }
  }

  /**
   * Called inside the transaction after both parses succeed; its failures go through rollbackOn.
   */
  public abstract void process(OutboxEvent outboxEvent, TPayload payload);
}
