/*
 * Supplies the consumer-side beans for the outbox: the before-process hooks and, when consuming is
 * enabled, the global error topology. A tenant-aware hook is used when multitenancy and consuming
 * are both on. Otherwise a permissive default hook fills the gap. The nested AMQPErrors
 * configuration declares the GLOBAL:ERROR topic exchange and the GLOBAL:ERROR:CONSUMERS queue,
 * binds them, and builds the error handler from the shared RabbitTemplate.
 */
package br.com.ralronex.outbox.config;

import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.outbox.hook.OutBoxBeforeProcessHook;
import br.com.ralronex.outbox.hook.TenantBeforeProcessHook;

import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
public class OutboxConsumerConfig {

  /**
   * Used both as the exchange name and, in the binding below, to point at the same exchange by
   * name.
   */
  public static final String GLOBAL_ERROR = "GLOBAL:ERROR";
  public static final String GLOBAL_ERROR_CONSUMERS = "GLOBAL:ERROR:CONSUMERS";

  /**
   * ConditionalOnProperty with several names matches only when every listed property equals
   * "true".
   */
  @Bean
  @ConditionalOnProperty(
      name = {"multitenant.enabled", "ralronex.outbox-data-integration.consumer.enabled"},
      havingValue = "true")
  public OutBoxBeforeProcessHook tenantBeforeProcessHook(TenantClient tenantClient) {
    log.info("Ativando TenantBeforeProcessHook");
    return new TenantBeforeProcessHook(tenantClient);
  }

  /**
   * Registered only when no other OutBoxBeforeProcessHook bean exists.
   */
  @Bean
  @ConditionalOnMissingBean(OutBoxBeforeProcessHook.class)
  @ConditionalOnProperty(name = "ralronex.outbox-data-integration.consumer.enabled", havingValue = "true")
  public OutBoxBeforeProcessHook missingOutBoxBeforeProcessHook() {
    log.info("Nenhum OutBoxBeforeProcessHook encontrado, usando o default");
    // Always returns true, so BaseConsumer goes on to process every event.
    return (outboxEvent, headers) -> true;
  }

  @Configuration
  @ConditionalOnProperty(
      name = "ralronex.outbox-data-integration.consumer.enabled",
      havingValue = "true",
      matchIfMissing = false)
  public static class AMQPErrors {

    /**
     * The admin is cast to RabbitAdmin and told to ignore declaration exceptions, so a failing
     * exchange, queue or binding declaration is logged instead of stopping startup.
     */
    @Bean
    public ErrorHandlerConfig errorHandler(
        RabbitTemplate rabbitTemplate,
        AmqpAdmin admin,
        @Value("${spring.application.name}") String applicationName) {
      ((RabbitAdmin) admin).setIgnoreDeclarationExceptions(true);
      log.info("Configurando Error Handler padrão");
      return new ErrorHandlerConfig(rabbitTemplate, applicationName);
    }

    @Bean
    public TopicExchange topicError() {
      return new TopicExchange(GLOBAL_ERROR);
    }

    @Bean
    public Queue queueGlobalErrorConsumers() {
      // The single-argument Queue constructor creates a durable, non-exclusive, non-auto-delete
      // queue.
      return new Queue(GLOBAL_ERROR_CONSUMERS);
    }

    @Bean
    public Binding queueToExchangeGlobalError(Queue queueGlobalErrorConsumers) {
      // On a topic exchange, an empty binding key matches only messages published with an empty
      // routing key.
      return BindingBuilder.bind(queueGlobalErrorConsumers).to(new TopicExchange(GLOBAL_ERROR)).with("");
    }
  }
}
