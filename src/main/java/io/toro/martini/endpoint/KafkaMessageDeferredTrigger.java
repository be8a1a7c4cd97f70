/*
 * Base for Kafka-backed deferred triggers that holds a trigger and the listener container feeding
 * it. Each delivery is packed into a new KafkaMessageContext and handed to the trigger
 * synchronously on the listener thread. stop asks the container to stop asynchronously, then
 * blocks the caller until the callback has finished or stopTimeout elapses.
 */
package io.toro.martini.endpoint;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.listener.MessageListenerContainer;
import org.springframework.kafka.listener.config.ContainerProperties;
import org.springframework.kafka.support.Acknowledgment;

abstract class KafkaMessageDeferredTrigger implements DeferredTrigger<Void> {

	private static final Logger logger = LoggerFactory.getLogger(KafkaMessageDeferredTrigger.class);

	private final Trigger delegate;

	private final MessageListenerContainer container;

	/**
	 * Milliseconds that stop waits for the container's stop callback; defaults to 5 seconds.
	 */
	private long stopTimeout = 5000;

	@VisibleForTesting
	MessageListenerContainer getContainer() {
		return container;
	}

	KafkaMessageDeferredTrigger(Trigger delegate, MessageListenerContainer container) {
		this.delegate = Preconditions.checkNotNull(delegate, "delegate is null");
		this.container = Preconditions.checkNotNull(container, "container is null");
	}

	public void setStopTimeout(long stopTimeout) {
		Preconditions.checkArgument(stopTimeout > 0, "timeout must be > 0");
		this.stopTimeout = stopTimeout;
	}

	@Override
	public Void fire(Context context) {
		delegate.fire(context);
		// Result is always null because the trigger's own outcome is not passed back.
		return null;
	}

	public void stop(final Runnable callback) {
		final CountDownLatch latch = new CountDownLatch(1);
		// The latch is counted down in finally, so a callback that throws still releases the
		// waiting caller.
		container.stop(() -> {
			try {
				callback.run();
			} finally {
				latch.countDown();
			}
		});
		// The await result is ignored: on timeout, stop returns while the container may still be
		// stopping and the callback may run later.
		try {
			// wait up to stopTimeout for the container to finish stopping
			latch.await(stopTimeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// Builds an id for the log from the group id plus the client id when present, e.g.
			// group "orders" and client "c1" give "orders-c1".
			ContainerProperties props = container.getContainerProperties();
			String id = props.getGroupId();
			String clientId = props.getClientId();
			if (!Strings.isNullOrEmpty(clientId)) {
				id = id + "-" + clientId;
			}
			logger.warn(
				"Stop latch '{}' for '{}' was interrupted", id, container, e
			);
		}
	}

	/**
	 * Wraps the records, acknowledgment and consumer of one poll in a new context and fires the
	 * delegate with it.
	 */
	void onMessage(List<ConsumerRecord<Object, Object>> records, Acknowledgment acknowledgment, Consumer<?, ?> consumer) {
		final KafkaMessageContext context = new KafkaMessageContext();
		context.setMessages(records);
		context.setAcknowledgment(acknowledgment);
		context.setConsumer(consumer);
		fire(context);
	}

}
