/*
 * Runs a Spring Boot application that publishes one note event for each non-option command-line
 * argument through the outbox, consumes those events from RabbitMQ and then exits. The runner
 * publishes every note in a single transaction. A property decides whether each note is sent
 * directly or only stored for the poller. The consumer releases one permit on the shared Semaphore
 * bean per processed event, and the runner waits for as many permits as there were arguments. The
 * record class, saver, key and tenant beans plug the example's own entity and repository into the
 * library. main closes the context when run returns, which happens after the runner finishes
 * waiting.
 */
package br.com.ralronex.outbox.example;

import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.outbox.consumer.BaseConsumer;
import br.com.ralronex.outbox.domain.EntityEvent;
import br.com.ralronex.outbox.domain.OutboxActions;
import br.com.ralronex.outbox.domain.OutboxEvent;
import br.com.ralronex.outbox.domain.OutboxRecord;
import br.com.ralronex.outbox.domain.Payload;
import br.com.ralronex.outbox.hook.OutBoxBeforeProcessHook;
import br.com.ralronex.outbox.publisher.PublishKey;
import br.com.ralronex.outbox.publisher.Publisher;
import br.com.ralronex.outbox.publisher.RecordEntityClass;
import br.com.ralronex.outbox.publisher.RecordSaver;
import br.com.ralronex.outbox.repository.OutboxEventRepository;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.persistence.Entity;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Publica cada argumento como um evento de entidade, consome os eventos e termina.
 */
@Slf4j
@SpringBootApplication
@EnableJpaRepositories(considerNestedRepositories = true)
public class ExampleApplication {

    /**
     * One string names the aggregate type, the fanout exchange and the queue. The aggregate type
     * names the destination exchange, so changing one of the three without the others leaves the
     * listener's queue unbound from where the events go.
     */
    static final String NOTE = "EXAMPLE:NOTE";

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args).close();
    }

    /**
     * This is the concrete outbox table. It is created by the recordEntityClass bean and saved
     * through NoteRecordRepository.
     */
    @Entity
    public static class NoteRecord extends OutboxRecord {
    }

    /**
     * This nested interface becomes a repository only because considerNestedRepositories is
     * enabled above.
     */
    public interface NoteRecordRepository extends OutboxEventRepository<NoteRecord> {
    }

    /**
     * lombok.Value makes both fields private and final and generates the two-argument constructor
     * used in the runner.
     */
    @lombok.Value
    public static class NoteEvent implements EntityEvent<UUID> {
        UUID id;
        String text;

        @Override
        public String getAggregateType() {
            return NOTE;
        }
    }

    /**
     * The consumer reads the payload into this type. Its fields match NoteEvent's id and text.
     */
    @Data
    public static class NotePayload implements Payload {
        private UUID id;
        private String text;
    }

    /**
     * Listener failures go to the bean named errorHandler.
     */
    @Component
    @RabbitListener(queues = NOTE, errorHandler = "errorHandler")
    public static class NoteConsumer extends BaseConsumer<NotePayload> {

        /**
         * This is the same Semaphore bean the runner waits on; it receives one permit per event
         * processed.
         */
        private final Semaphore processed;

        NoteConsumer(List<OutBoxBeforeProcessHook> hooks, ObjectMapper objectMapper,
                PlatformTransactionManager transactionManager, Semaphore processed) {
            super(hooks, objectMapper, transactionManager);
            this.processed = processed;
        }

        @Override
        public void process(OutboxEvent outboxEvent, NotePayload payload) {
            // The raw JSON payload from the outbox event is logged, not the typed payload
            // argument.
            log.info("Evento processado: tenant [{}] payload [{}]", TenantContextHolder.getTenant().getId(),
                    outboxEvent.getPayload());
            this.processed.release();
        }
    }

    @Bean
    Semaphore processed() {
        // It starts with zero permits, so the runner's tryAcquire can succeed only after consumers
        // release permits.
        return new Semaphore(0);
    }

    @Bean
    ApplicationRunner publishArguments(Publisher publisher, TransactionTemplate tx, Semaphore processed,
            @Value("${ralronex.outbox-data-integration.producer.polling.enabled}") boolean polling) {
        return args -> {
            final List<String> texts = args.getNonOptionArgs();
            // All notes commit together. For direct publish, Notifier sends them only after this
            // transaction commits.
            tx.executeWithoutResult(status -> texts.forEach(text -> {
                final NoteEvent event = new NoteEvent(UUID.randomUUID(), text);
                if (polling) {
                    publisher.publishOnPolling(OutboxActions.CREATE, event);
                } else {
                    publisher.publish(OutboxActions.CREATE, event);
                }
            }));
            log.info("{} eventos publicados{}", texts.size(), polling ? " para o poller" : "");
            // It waits up to 10 seconds to take all n permits at once and takes none if they never
            // all arrive. With 3 arguments and 2 processed, it times out and availablePermits
            // reports 2. With no arguments, it succeeds at once.
            if (processed.tryAcquire(texts.size(), 10, TimeUnit.SECONDS)) {
                log.info("Todos os eventos foram processados");
            } else {
                log.info("Tempo esgotado: {} de {} eventos processados", processed.availablePermits(), texts.size());
            }
        };
    }

    @Bean
    RecordEntityClass recordEntityClass() {
        // The constructor reference serves as the factory for new outbox entities.
        return NoteRecord::new;
    }

    @Bean
    RecordSaver recordSaver(NoteRecordRepository repository) {
        // The cast holds because recordEntityClass creates NoteRecord instances. A record of any
        // other class would throw ClassCastException here.
        return outboxRecord -> repository.save((NoteRecord) outboxRecord);
    }

    @Bean
    PublishKey publishKey(@Value("${example.tenant}") String tenant) {
        // Every event published without an explicit key gets the tenant from the example.tenant
        // property.
        return () -> tenant;
    }

    @Bean
    TenantClient tenantClient() {
        // One tenant is active and one is inactive, so example.tenant selects whether the
        // consumer's tenant is active or not.
        return new TenantClient(new Tenant("tenant-ativo", true), new Tenant("tenant-inativo", false));
    }

    @Bean
    FanoutExchange noteExchange() {
        return new FanoutExchange(NOTE);
    }

    @Bean
    Queue noteQueue() {
        // The arguments make the queue non-durable, non-exclusive and auto-delete, so it is
        // removed once its last consumer disconnects.
        return new Queue(NOTE, false, false, true);
    }

    @Bean
    Binding noteBinding() {
        // A fanout exchange ignores routing keys, so every message sent to NOTE reaches this
        // queue. Inside the configuration class, the bean method calls return the singleton beans.
        return BindingBuilder.bind(noteQueue()).to(noteExchange());
    }
}
