/*
 * Test application that plugs the library into a real context. It provides an OrderRecord entity
 * and repository, a fixed key tenant-a, three tenants (two active, one inactive) and a fanout
 * exchange bound to a queue of the same name. For each successful delivery, OrderConsumer stores
 * the payload, an arrival number, the context tenant and an audit snapshot in a concurrent map
 * keyed by payload id, so tests can inspect them. Before that it saves a ProcessedEvent row, which
 * lets a test check whether the consumer's work was rolled back on failure.
 */
package br.com.ralronex.outbox.test;

import br.com.ralronex.core.audit.RabbitAuditContext;
import br.com.ralronex.core.audit.RabbitAuditSnapshot;
import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.outbox.consumer.BaseConsumer;
import br.com.ralronex.outbox.domain.EntityEvent;
import br.com.ralronex.outbox.domain.OutboxEvent;
import br.com.ralronex.outbox.domain.OutboxRecord;
import br.com.ralronex.outbox.domain.Payload;
import br.com.ralronex.outbox.hook.OutBoxBeforeProcessHook;
import br.com.ralronex.outbox.publisher.PublishKey;
import br.com.ralronex.outbox.publisher.RecordEntityClass;
import br.com.ralronex.outbox.publisher.RecordSaver;
import br.com.ralronex.outbox.repository.OutboxEventRepository;

import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;

/** A small application that uses the library the way the README shows. */
@SpringBootApplication
@EnableJpaRepositories(considerNestedRepositories = true)
public class OutboxTestApplication {

    /**
     * This one string is the aggregate type, the exchange name and the queue name.
     */
    static final String ORDER = "TEST:ORDER";

    @Entity
    public static class OrderRecord extends OutboxRecord {
    }

    public interface OrderRecordRepository extends OutboxEventRepository<OrderRecord> {
    }

    /**
     * One row per processed aggregate id. The failure test calls existsById to see whether the
     * consumer's save survived.
     */
    @Entity
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ProcessedEvent {
        @Id
        private String id;
    }

    public interface ProcessedEventRepository extends JpaRepository<ProcessedEvent, String> {
    }

    /**
     * Marker class used only as a JsonView.
     */
    public interface Public {
    }

    @Data
    @AllArgsConstructor
    public static class OrderEvent implements EntityEvent<String> {
        /**
         * Only id and name carry the view, so publishing with Public.class omits secret and fail.
         */
        @JsonView(Public.class)
        private String id;
        @JsonView(Public.class)
        private String name;
        private String secret;
        /**
         * true makes OrderConsumer throw, which drives the error-path test.
         */
        private boolean fail;

        @Override
        public String getAggregateType() {
            return ORDER;
        }
    }

    /**
     * It mirrors every OrderEvent field, so a test can see which fields a view dropped: they stay
     * null.
     */
    @Data
    public static class OrderPayload implements Payload {
        private String id;
        private String name;
        private String secret;
        private boolean fail;
    }

    /**
     * order is the arrival position, starting at 1.
     */
    record Received(int order, OrderPayload payload, Tenant tenant, RabbitAuditSnapshot audit) {
    }

    @Component
    @RabbitListener(queues = ORDER, errorHandler = "errorHandler")
    public static class OrderConsumer extends BaseConsumer<OrderPayload> {

        /**
         * The listener thread writes the map and the test thread reads it, so it must be a
         * concurrent map.
         */
        final Map<String, Received> received = new ConcurrentHashMap<>();
        private final AtomicInteger count = new AtomicInteger();
        private final ProcessedEventRepository processed;

        OrderConsumer(List<OutBoxBeforeProcessHook> hooks, ObjectMapper objectMapper,
                PlatformTransactionManager transactionManager, ProcessedEventRepository processed) {
            super(hooks, objectMapper, transactionManager);
            this.processed = processed;
        }

        @Override
        public void process(OutboxEvent outboxEvent, OrderPayload payload) {
            // The row is saved before the fail check. The failure test expects it to be absent
            // afterwards.
            processed.save(new ProcessedEvent(outboxEvent.getAggregateId()));
            if (payload.isFail()) {
                // Thrown before the put, so a failing event never appears in received. The
                // exception goes to the errorHandler bean.
                throw new IllegalStateException("falha no pedido " + payload.getId());
            }
            // incrementAndGet gives the first delivery 1 and the second 2.
            received.put(payload.getId(), new Received(count.incrementAndGet(), payload,
                    TenantContextHolder.getTenant(), RabbitAuditContext.get()));
        }
    }

    @Bean
    RecordEntityClass recordEntityClass() {
        return OrderRecord::new;
    }

    @Bean
    RecordSaver recordSaver(OrderRecordRepository repository) {
        // The cast holds only for records made by recordEntityClass. The OwnRecord test supplies
        // its own saver, so that record never reaches this lambda.
        return outboxRecord -> repository.save((OrderRecord) outboxRecord);
    }

    @Bean
    PublishKey publishKey() {
        // Events published without a key get tenant-a.
        return () -> "tenant-a";
    }

    @Bean
    TenantClient tenantClient() {
        // tenant-x is not in this list, which is why the tests treat it as unknown.
        return new TenantClient(new Tenant("tenant-a", true), new Tenant("tenant-b", true),
                new Tenant("tenant-off", false));
    }

    @Bean
    FanoutExchange orderExchange() {
        return new FanoutExchange(ORDER);
    }

    @Bean
    Queue orderQueue() {
        // A Queue built from only a name is durable, non-exclusive and not auto-delete.
        return new Queue(ORDER);
    }

    @Bean
    Binding orderBinding() {
        return BindingBuilder.bind(orderQueue()).to(orderExchange());
    }
}
