/*
 * Single-record listener: each record the container delivers is passed on, together with its
 * acknowledgment and consumer, to the list-based handling in KafkaMessageDeferredTrigger.
 */
package io.toro.martini.endpoint;

import java.util.Collections;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.kafka.listener.AcknowledgingConsumerAwareMessageListener;
import org.springframework.kafka.listener.MessageListenerContainer;
import org.springframework.kafka.support.Acknowledgment;

final class KafkaMessageSimpleDeferredTrigger
  extends KafkaMessageDeferredTrigger implements AcknowledgingConsumerAwareMessageListener<Object, Object> {

  KafkaMessageSimpleDeferredTrigger(Trigger delegate,
                                    MessageListenerContainer container) {
    super(delegate, container);
  }

  @Override
  public void onMessage(ConsumerRecord<Object, Object> record,
                        Acknowledgment acknowledgment, Consumer<?, ?> consumer) {
    // The record is wrapped in a one-element immutable list, so the superclass's list-based
    // onMessage handles single records too.
    super.onMessage(Collections.singletonList(record), acknowledgment, consumer);
  }
}
