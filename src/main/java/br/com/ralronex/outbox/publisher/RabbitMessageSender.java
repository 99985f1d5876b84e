/*
 * Sends a stored OutboxEvent to RabbitMQ. The whole event is written as JSON into the message
 * body, and the context headers saved with it are decoded back into AMQP message headers. The
 * message goes to the exchange named by the event's aggregateType with an empty routing key. A
 * send failure is logged and rethrown as MessagingException, while a header decoding failure is
 * only logged and the message is still sent.
 */
package br.com.ralronex.outbox.publisher;

import br.com.ralronex.outbox.domain.OutboxEvent;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.messaging.MessagingException;

@RequiredArgsConstructor
@Slf4j
public class RabbitMessageSender implements MessageSender {

    private final RabbitTemplate rabbitTemplate;

    private final ObjectMapper objectMapper;

    @Override
    public void send(OutboxEvent outboxEvent) {

        try {
            // The body holds every serialized field of the event, including its raw headers JSON
            // string, and is encoded as UTF-8.
            final String messageAsJson = this.objectMapper.writeValueAsString(outboxEvent);

            // Monta a mensagem e aplica os headers de contexto persistidos
            // no momento da gravacao do evento no outbox
            final Message message = MessageBuilder
                    .withBody(messageAsJson.getBytes(StandardCharsets.UTF_8))
                    .setContentType(MessageProperties.CONTENT_TYPE_JSON)
                    .build();
            // Headers are set on this built message's properties, so they travel with exactly this
            // send.
            applyContextHeaders(message, outboxEvent);

            this.rabbitTemplate.convertAndSend(outboxEvent.getAggregateType(), "", message);
            log.debug("Sending to " + outboxEvent.getAggregateType() + " ==> " + messageAsJson);
        } catch (Exception e) {
            // Any failure in JSON writing or in the broker call ends up here and is rethrown, so
            // the caller sees the send as failed.
            log.error("Sending error", e);
            throw new MessagingException("Sending error", e);
        }

    }

    /**
     * Aplica os headers de contexto (JSON) persistidos no outbox-record no momento da
     * gravacao do evento. Best-effort: uma falha de deserializacao nao impede o envio
     * da mensagem, apenas e logada.
     */
    private void applyContextHeaders(Message message, OutboxEvent outboxEvent) {
        // Null, empty or whitespace-only headers mean there is nothing to apply.
        if (StringUtils.isBlank(outboxEvent.getHeaders())) {
            return;
        }
        try {
            // The JSON must be a flat object with string values, as OutboxHeaderBuilder writes it;
            // anything else fails to parse, and then no header is set.
            final Map<String, String> headers = this.objectMapper.readValue(
                    outboxEvent.getHeaders(),
                    new TypeReference<Map<String, String>>() { }
            );
            headers.forEach((name, value) -> message.getMessageProperties().setHeader(name, value));
        } catch (Exception e) {
            log.warn("Não foi possível aplicar os headers de contexto na mensagem do outbox (eventId={}, aggregateType={})",
                    outboxEvent.getId(), outboxEvent.getAggregateType(), e);
        }
    }

}
