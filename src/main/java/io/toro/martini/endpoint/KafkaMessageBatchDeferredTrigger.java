/*
 * Adapts the batch listener interface of Spring Kafka to the shared deferred-trigger logic. Each
 * polled batch arrives here together with its Acknowledgment and Consumer. The base class packs
 * them into a context and fires the wrapped trigger on the listener thread.
 */
package io.toro.martini.endpoint;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.kafka.listener.BatchAcknowledgingConsumerAwareMessageListener;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.MessageListenerContainer;
import org.springframework.kafka.support.Acknowledgment;

final class KafkaMessageBatchDeferredTrigger extends KafkaMessageDeferredTrigger
	implements BatchAcknowledgingConsumerAwareMessageListener<Object, Object> {

	/**
	 * The cast throws ClassCastException unless the container given to the constructor is a
	 * ConcurrentMessageListenerContainer.
	 */
	@VisibleForTesting
	ConcurrentMessageListenerContainer getConcurrentContainer() {
		return (ConcurrentMessageListenerContainer) super.getContainer();
	}

	KafkaMessageBatchDeferredTrigger(Trigger delegate, MessageListenerContainer container) {
		super(delegate, container);
	}

	@Override
	public void onMessage(List<ConsumerRecord<Object, Object>> records, Acknowledgment acknowledgment, Consumer<?, ?> consumer) {
		// Overrides only to expose the base method through the public listener interface.
		super.onMessage(records, acknowledgment, consumer);
	}

}
