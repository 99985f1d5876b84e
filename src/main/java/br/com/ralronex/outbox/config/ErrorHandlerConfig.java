/*
 * Handles a failed listener message by copying it, adding two headers and sending the copy to the
 * global error exchange. The headers carry the application name and the failure's message. The
 * method then returns null.
 */
package br.com.ralronex.outbox.config;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.api.RabbitListenerErrorHandler;
import org.springframework.amqp.rabbit.support.ListenerExecutionFailedException;

/**
 * Error handler dos consumers ({@code @RabbitListener(errorHandler = "errorHandler")}): reporta a
 * mensagem que falhou na exchange {@link OutboxConsumerConfig#GLOBAL_ERROR}.
 */
@RequiredArgsConstructor
@Slf4j
public class ErrorHandlerConfig implements RabbitListenerErrorHandler {

    public static final String HEADER_APPLICATION = "X-APP-Application-Name";
    public static final String HEADER_ERROR = "X-APP-Error-Message";

    private final RabbitTemplate rabbitTemplate;

    private final String applicationName;

    @Override
    public Object handleError(Message amqpMessage, org.springframework.messaging.Message<?> message,
            ListenerExecutionFailedException exception) {
        // A listener's own exception arrives wrapped, so the cause is unwrapped. When there is no
        // cause, the wrapper itself is reported.
        final Throwable cause = exception.getCause() != null ? exception.getCause() : exception;
        log.error("Reportando a mensagem com erro na exchange {}", OutboxConsumerConfig.GLOBAL_ERROR, cause);
        // fromMessage keeps the failed message's body and properties, so the error copy carries
        // the original payload.
        final Message error = MessageBuilder.fromMessage(amqpMessage)
                .setHeader(HEADER_APPLICATION, this.applicationName)
                .setHeader(HEADER_ERROR, String.valueOf(cause.getMessage()))
                .build();
        // The routing key is empty.
        this.rabbitTemplate.send(OutboxConsumerConfig.GLOBAL_ERROR, "", error);
        // Sem retorno a mensagem original é confirmada, e não reentregue para sempre.
        return null;
    }
}
