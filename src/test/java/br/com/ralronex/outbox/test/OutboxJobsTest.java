/*
 * Integration tests on the full test application with a RabbitMQ broker. They check several cases:
 * a publish delivers the typed payload with tenant and audit context; a JSON view drops fields; a
 * custom record class and saver are used; publishOnPolling only stores; the producer off gives the
 * dummy publisher; unknown and inactive tenants are skipped; a failing consumer rolls back and is
 * reported to the global error exchange. Delivery is asynchronous, so results are read from
 * OrderConsumer's received map through await. DirtiesContext drops the context afterwards, so
 * OutboxPollingTest gets its own context with polling enabled.
 */
package br.com.ralronex.outbox.test;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.core.context.HeaderContextHolder;
import br.com.ralronex.outbox.config.ErrorHandlerConfig;
import br.com.ralronex.outbox.config.OutboxAmqpConfig;
import br.com.ralronex.outbox.config.OutboxConsumerConfig;
import br.com.ralronex.outbox.config.OutboxProducerConfig;
import br.com.ralronex.outbox.domain.OutboxActions;
import br.com.ralronex.outbox.domain.OutboxRecord;
import br.com.ralronex.outbox.hook.OutBoxBeforeProcessHook;
import br.com.ralronex.outbox.publisher.MessageSender;
import br.com.ralronex.outbox.publisher.Publisher;
import br.com.ralronex.outbox.publisher.PublisherDummyImpl;
import br.com.ralronex.outbox.test.OutboxTestApplication.OrderConsumer;
import br.com.ralronex.outbox.test.OutboxTestApplication.OrderEvent;
import br.com.ralronex.outbox.test.OutboxTestApplication.OrderRecordRepository;
import br.com.ralronex.outbox.test.OutboxTestApplication.ProcessedEventRepository;
import br.com.ralronex.outbox.test.OutboxTestApplication.Public;
import br.com.ralronex.outbox.test.OutboxTestApplication.Received;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.transaction.support.TransactionTemplate;

@SpringBootTest
@DirtiesContext
class OutboxJobsTest {

    @Autowired
    Publisher publisher;
    @Autowired
    OrderConsumer consumer;
    @Autowired
    OrderRecordRepository records;
    @Autowired
    ProcessedEventRepository processed;
    @Autowired
    TransactionTemplate tx;
    @Autowired
    RabbitTemplate rabbitTemplate;

    @Test
    void publishDeliversTypedPayloadWithTenantAndAuditAndRemovesRecord() {
        String id = UUID.randomUUID().toString();
        // The consumer's tenant is expected to be this header's tenant-b, not the publishKey
        // bean's tenant-a, so the header must be set before publish runs.
        HeaderContextHolder.addHeader("X-APP-Tenant-ID", "tenant-b");
        tx.executeWithoutResult(s -> publisher.publish(OutboxActions.CREATE, new OrderEvent(id, "pedido", "segredo", false)));
        // Clearing the headers keeps later tests from publishing with tenant-b.
        HeaderContextHolder.resetHeaders();

        Received received = await(() -> consumer.received.get(id));
        assertThat(received.payload().getName()).isEqualTo("pedido");
        assertThat(received.payload().getSecret()).isEqualTo("segredo");
        assertThat(received.tenant().getId()).isEqualTo("tenant-b");
        assertThat(received.audit().getOriginApplication()).isEqualTo("outbox-test");
        // The published event's record is expected to be gone from the outbox table.
        assertThat(records.findAll()).extracting(OutboxRecord::getAggregateId).doesNotContain(id);
    }

    @Test
    void viewLeavesOtherFieldsOutAndOwnRecordClassAndSaverAreUsed() {
        String id = UUID.randomUUID().toString();
        List<OutboxRecord> saved = new ArrayList<>();
        // The key, view, record class and saver are all given. The record therefore goes only into
        // the saved list, never into the OrderRecord table.
        tx.executeWithoutResult(s -> publisher.publish(OutboxActions.UPDATE, "tenant-a",
                new OrderEvent(id, "pedido", "segredo", false), Optional.of(Public.class), OwnRecord.class, saved::add));

        assertThat(saved).singleElement().isInstanceOf(OwnRecord.class)
                .extracting(OutboxRecord::getAggregateId).isEqualTo(id);
        Received received = await(() -> consumer.received.get(id));
        assertThat(received.payload().getName()).isEqualTo("pedido");
        // secret has no @JsonView(Public.class), so it is left out of the JSON and reads as null
        // in the payload.
        assertThat(received.payload().getSecret()).isNull();
    }

    /**
     * This is not an entity; the saver only keeps it in memory.
     */
    public static class OwnRecord extends OutboxRecord {
    }

    @Test
    void publishOnPollingOnlySavesTheRecord() {
        String polled = UUID.randomUUID().toString();
        String published = UUID.randomUUID().toString();
        // This class leaves polling off, unlike OutboxPollingTest, so the test expects this record
        // to stay in the table unsent.
        publisher.publishOnPolling(OutboxActions.CREATE, new OrderEvent(polled, "pedido", null, false));
        publisher.publish(OutboxActions.CREATE, new OrderEvent(published, "pedido", null, false));

        // Waiting for the directly published event first gives the polled one time to show up, had
        // it been sent.
        await(() -> consumer.received.get(published));
        assertThat(consumer.received).doesNotContainKey(polled);
        assertThat(records.findAll()).extracting(OutboxRecord::getAggregateId).contains(polled);
    }

    @Test
    void producerOffGivesDummyPublisherAndWithoutMultitenancyEveryEventGoesThrough() {
        // Builds a small context from just these configurations, without the test application's
        // beans. The first run sets no properties, so the producer is off.
        ApplicationContextRunner runner = new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(JacksonAutoConfiguration.class, RabbitAutoConfiguration.class,
                        OutboxAmqpConfig.class, OutboxProducerConfig.class, OutboxConsumerConfig.class));
        runner.run(context -> {
            assertThat(context).getBean(Publisher.class).isInstanceOf(PublisherDummyImpl.class);
            assertThat(context).doesNotHaveBean(MessageSender.class);
        });
        // With the consumer enabled and no TenantClient bean, the hook is expected to return true
        // even for a null event and empty headers. In other words, events pass with no tenant
        // check.
        runner.withPropertyValues("ralronex.outbox-data-integration.consumer.enabled=true", "spring.application.name=outbox-test")
                .run(context -> assertThat(context.getBean(OutBoxBeforeProcessHook.class).process(null, Map.of())).isTrue());
    }

    @Test
    void unknownAndInactiveTenantsAreNotProcessed() {
        String unknown = UUID.randomUUID().toString();
        String inactive = UUID.randomUUID().toString();
        String known = UUID.randomUUID().toString();
        // With no surrounding transaction, Notifier's fallbackExecution sends each event at once.
        publisher.publish(OutboxActions.CREATE, "tenant-x", new OrderEvent(unknown, "pedido", null, false));
        publisher.publish(OutboxActions.CREATE, "tenant-off", new OrderEvent(inactive, "pedido", null, false));
        publisher.publish(OutboxActions.CREATE, "tenant-a", new OrderEvent(known, "pedido", null, false));

        // One consumer takes the messages in order, so the first two were handled before the last.
        assertThat(await(() -> consumer.received.get(known)).tenant().getId()).isEqualTo("tenant-a");
        // After the known event has arrived, the earlier unknown and inactive ones are expected
        // never to reach process.
        assertThat(consumer.received).doesNotContainKeys(unknown, inactive);
    }

    @Test
    void failingProcessRollsBackAndIsReportedToGlobalError() {
        String id = UUID.randomUUID().toString();
        // fail=true makes OrderConsumer throw after it saves its ProcessedEvent.
        publisher.publish(OutboxActions.CREATE, new OrderEvent(id, "pedido", null, true));

        Message error = await(() -> {
            // receive waits up to 500 ms and removes whatever message it gets. Messages whose body
            // lacks this id are dropped, and null keeps await polling.
            Message message = rabbitTemplate.receive(OutboxConsumerConfig.GLOBAL_ERROR_CONSUMERS, 500);
            return message != null && new String(message.getBody(), StandardCharsets.UTF_8).contains(id) ? message : null;
        });
        assertThat(error.getMessageProperties().<String>getHeader(ErrorHandlerConfig.HEADER_APPLICATION))
                .isEqualTo("outbox-test");
        // The ProcessedEvent saved before the throw is expected to have been rolled back.
        assertThat(processed.existsById(id)).isFalse();
    }

    /**
     * Polls the probe every 100 ms until it returns non-null and returns that value. If 20 seconds
     * pass first, an assertion fails the test. Probes for a boolean condition map false to null,
     * for example count == 0 ? true : null.
     */
    static <T> T await(Supplier<T> probe) {
        long deadline = System.currentTimeMillis() + 20_000;
        T value;
        while ((value = probe.get()) == null) {
            assertThat(System.currentTimeMillis()).as("tempo esgotado").isLessThan(deadline);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Interrupts are rethrown unchecked, so the test fails instead of looping on.
                throw new IllegalStateException(e);
            }
        }
        return value;
    }
}
