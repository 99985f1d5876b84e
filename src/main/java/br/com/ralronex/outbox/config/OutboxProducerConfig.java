/*
 * Chooses between a real and a no-op outbox Publisher based on the producer property. When the
 * property is "true", ProducerEnabled builds the Notifier, the header resolver and builder, a
 * PublisherImpl and, if polling is also enabled, a scheduled SchedulerPublisher. When the property
 * is "false" or missing, ProducerDisabled supplies PublisherDummyImpl instead. Any other value
 * matches neither branch, so no Publisher bean is defined.
 */
package br.com.ralronex.outbox.config;

import br.com.ralronex.core.audit.RabbitAuditSnapshotResolver;
import br.com.ralronex.multitenant.header.ContextHeaderResolver;
import br.com.ralronex.multitenant.header.InterceptorHeaderResolver;
import br.com.ralronex.outbox.publisher.MessageSender;
import br.com.ralronex.outbox.publisher.Notifier;
import br.com.ralronex.outbox.publisher.OutboxHeaderBuilder;
import br.com.ralronex.outbox.publisher.PublishKey;
import br.com.ralronex.outbox.publisher.Publisher;
import br.com.ralronex.outbox.publisher.PublisherDummyImpl;
import br.com.ralronex.outbox.publisher.PublisherImpl;
import br.com.ralronex.outbox.publisher.RecordEntityClass;
import br.com.ralronex.outbox.publisher.RecordSaver;
import br.com.ralronex.outbox.publisher.SchedulerPublisher;
import br.com.ralronex.outbox.repository.OutboxEventRepository;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.persistence.EntityManagerFactory;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.lang.Nullable;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
public class OutboxProducerConfig {

  @Configuration
  @EnableScheduling
  @ConditionalOnProperty(name = "ralronex.outbox-data-integration.producer.enabled", havingValue = "true")
  public static class ProducerEnabled {

    @Bean
    public Notifier notifier(MessageSender messageSender, OutboxEventRepository outboxEventRepository) {
      return new Notifier(messageSender, outboxEventRepository);
    }

    /**
     * A default ContextHeaderResolver is created unless the application defines its own
     * InterceptorHeaderResolver.
     */
    @Bean
    @ConditionalOnMissingBean(InterceptorHeaderResolver.class)
    public InterceptorHeaderResolver outboxHeaderResolver(Environment environment) {
      return new ContextHeaderResolver(environment);
    }

    /**
     * The audit resolver comes from OutboxAmqpConfig when that configuration is active; when no
     * such bean exists, null is passed to the builder.
     */
    @Bean
    @ConditionalOnMissingBean
    public OutboxHeaderBuilder outboxHeaderBuilder(ObjectMapper objectMapper,
        InterceptorHeaderResolver resolver,
        @Nullable RabbitAuditSnapshotResolver auditSnapshotResolver) {
      return new OutboxHeaderBuilder(objectMapper, resolver, auditSnapshotResolver);
    }

    /**
     * RecordEntityClass, RecordSaver and PublishKey are optional extension beans; each one that
     * the application does not define reaches PublisherImpl as null.
     */
    @Bean
    public Publisher publisher(
        ApplicationEventPublisher publisher,
        ObjectMapper objectMapper,
        @Nullable RecordEntityClass recordEntityClass,
        @Nullable RecordSaver recordSaver,
        @Nullable PublishKey publishKey,
        OutboxHeaderBuilder outboxHeaderBuilder) {
      return new PublisherImpl(publisher, objectMapper, recordEntityClass, recordSaver, publishKey,
          outboxHeaderBuilder);
    }

    /**
     * Requires both the producer and the polling properties to be "true"; if polling is off, no
     * SchedulerPublisher is created.
     */
    @Bean
    @ConditionalOnProperty(name = "ralronex.outbox-data-integration.producer.polling.enabled", havingValue = "true")
    public SchedulerPublisher schedulerPublisher(MessageSender messageSender,
        EntityManagerFactory entityManagerFactory,
        OutboxEventRepository outboxEventRepository) {
      return new SchedulerPublisher(outboxEventRepository, entityManagerFactory, messageSender);
    }

  }

  /**
   * matchIfMissing makes the no-op publisher the default when the producer property is absent.
   */
  @Configuration
  @ConditionalOnProperty(name = "ralronex.outbox-data-integration.producer.enabled", havingValue = "false",
      matchIfMissing = true)
  public static class ProducerDisabled {

    @Bean
    public Publisher publisher() {
      return new PublisherDummyImpl();
    }
  }
}
