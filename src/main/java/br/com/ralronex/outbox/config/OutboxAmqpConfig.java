/*
 * Wires the Spring AMQP pieces that the outbox producer and consumer share. A single
 * RabbitTemplate and a single listener container factory both use the same
 * Jackson2JsonMessageConverter, which is built on the application's ObjectMapper. The
 * RabbitMessageSender is built on that template. On the consumer side, a message handler method
 * factory with a MappingJackson2MessageConverter is registered for listener endpoints through
 * configureRabbitListeners. A default audit snapshot resolver is supplied unless the application
 * defines its own.
 */
package br.com.ralronex.outbox.config;

import br.com.ralronex.core.audit.DefaultRabbitAuditSnapshotResolver;
import br.com.ralronex.core.audit.RabbitAuditSnapshotResolver;
import br.com.ralronex.outbox.publisher.RabbitMessageSender;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.rabbit.annotation.EnableRabbit;
import org.springframework.amqp.rabbit.annotation.RabbitListenerConfigurer;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.RabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.listener.RabbitListenerEndpointRegistrar;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.handler.annotation.support.DefaultMessageHandlerMethodFactory;

/**
 * Active when either the consumer or the producer property is true; both default to false, so with
 * neither set none of these beans are created.
 */
@Slf4j
@Configuration
@EnableRabbit
@ConditionalOnExpression("${ralronex.outbox-data-integration.consumer.enabled:false} || ${ralronex.outbox-data-integration.producer.enabled:false}")
public class OutboxAmqpConfig implements RabbitListenerConfigurer {

  /**
   * Read only by producerJackson2MessageConverter; the sender bean takes its ObjectMapper as a
   * method parameter instead.
   */
  @Autowired
  private ObjectMapper objectMapper;

  @PostConstruct
  public void postConstruct() {
    log.info("Iniciando configuração do outbox - amqp ...");
  }

  @Bean
  public RabbitMessageSender messageSenderRabbit(
      RabbitTemplate rabbitTemplate, ObjectMapper objectMapper) {
    log.info("Configurando o sender para rabbitmq ...");
    return new RabbitMessageSender(rabbitTemplate, objectMapper);
  }

  @Bean
  public RabbitTemplate rabbitTemplate(final ConnectionFactory connectionFactory) {
    log.info("Configurando o rabbit template ...");
    final RabbitTemplate rabbitTemplate = new RabbitTemplate(connectionFactory);
    // Inside a @Configuration class, Spring's proxy makes this direct call return the singleton
    // converter bean rather than a new instance.
    rabbitTemplate.setMessageConverter(producerJackson2MessageConverter());
    return rabbitTemplate;
  }

  @Bean
  public Jackson2JsonMessageConverter producerJackson2MessageConverter() {
    log.info("Configurando o jackson para o producer ...");
    return new Jackson2JsonMessageConverter(objectMapper);
  }

  @Bean
  public RabbitListenerContainerFactory<?> rabbitListenerContainerFactory(
      final ConnectionFactory connectionFactory) {
    SimpleRabbitListenerContainerFactory factory = new SimpleRabbitListenerContainerFactory();
    factory.setConnectionFactory(connectionFactory);
    // Resolves to the same converter bean as the template, so the listener side and the template
    // use the same ObjectMapper settings.
    factory.setMessageConverter(producerJackson2MessageConverter());
    // Each consumer holds at most one unacknowledged message from the broker at a time.
    factory.setPrefetchCount(1);
    return factory;
  }

  @Bean
  public MappingJackson2MessageConverter consumerJackson2MessageConverter() {
    log.info("Configurando o jackson para o consumer ...");
    return new MappingJackson2MessageConverter();
  }

  @Bean
  public DefaultMessageHandlerMethodFactory messageHandlerMethodFactory() {
    log.info("Configurando o handler para o consumer ...");
    DefaultMessageHandlerMethodFactory factory = new DefaultMessageHandlerMethodFactory();
    // This converter, not the container's, is used when handler method arguments are resolved for
    // endpoints registered below.
    factory.setMessageConverter(consumerJackson2MessageConverter());
    return factory;
  }

  @Override
  public void configureRabbitListeners(RabbitListenerEndpointRegistrar registrar) {
    // Endpoints registered through this registrar resolve their handler arguments with the factory
    // above; the call again goes through the configuration proxy and returns the singleton bean.
    registrar.setMessageHandlerMethodFactory(messageHandlerMethodFactory());
  }

  /**
   * Backs off when the application declares its own resolver, so a custom
   * RabbitAuditSnapshotResolver replaces this default.
   */
  @Bean
  @ConditionalOnMissingBean(RabbitAuditSnapshotResolver.class)
  public RabbitAuditSnapshotResolver rabbitAuditSnapshotResolver(Environment environment) {
    return new DefaultRabbitAuditSnapshotResolver(environment);
  }
}
