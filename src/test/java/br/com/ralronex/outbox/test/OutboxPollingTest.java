/*
 * Enables the poller by property and stores two events with publishOnPolling in one transaction.
 * The test expects the poller to deliver them in occurredOn order and then leave the outbox table
 * empty. Delivery order is read from the arrival counter that OrderConsumer stores in each
 * Received.
 */
package br.com.ralronex.outbox.test;

import static br.com.ralronex.outbox.test.OutboxJobsTest.await;
import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.outbox.domain.OutboxActions;
import br.com.ralronex.outbox.publisher.Publisher;
import br.com.ralronex.outbox.test.OutboxTestApplication.OrderConsumer;
import br.com.ralronex.outbox.test.OutboxTestApplication.OrderEvent;
import br.com.ralronex.outbox.test.OutboxTestApplication.OrderRecordRepository;
import br.com.ralronex.outbox.test.OutboxTestApplication.Received;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.transaction.support.TransactionTemplate;

@SpringBootTest(properties = "ralronex.outbox-data-integration.producer.polling.enabled=true")
@DirtiesContext
class OutboxPollingTest {

    @Autowired
    Publisher publisher;
    @Autowired
    OrderConsumer consumer;
    @Autowired
    OrderRecordRepository records;
    @Autowired
    TransactionTemplate tx;

    @Test
    void pollerSendsPendingRecordsOldestFirstAndRemovesThem() {
        String first = UUID.randomUUID().toString();
        String second = UUID.randomUUID().toString();
        tx.executeWithoutResult(s -> {
            publisher.publishOnPolling(OutboxActions.CREATE, new OrderEvent(first, "primeiro", null, false));
            publisher.publishOnPolling(OutboxActions.CREATE, new OrderEvent(second, "segundo", null, false));
        });

        Received last = await(() -> consumer.received.get(second));
        // order numbers arrivals from 1, so the first event must carry the lower number.
        assertThat(consumer.received.get(first).order()).isLessThan(last.order());
        // await needs a non-null result, so an empty table maps to true and any remaining row
        // keeps it waiting.
        await(() -> records.count() == 0 ? true : null);
    }
}
