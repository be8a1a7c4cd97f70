/*
 * Context for one Kafka delivery that stores the record list, the consumer and the acknowledgment
 * under fixed keys in its own map-backed context.
 */
package io.toro.martini.endpoint;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.kafka.support.Acknowledgment;

class KafkaMessageContext extends DelegatingContext {

	private static final String KEY_MESSAGES = "messages";
	private static final String KEY_CONSUMER = "consumer";
	private static final String KEY_ACK = "ack";

	/**
	 * Immutable map of each key to the type of the value stored under it, shared by all instances.
	 */
	private static final Map<String, Class> TYPE_MAP;
	static {
		final Map<String, Class> typeMap = new HashMap<>();
		typeMap.put(KEY_MESSAGES, List.class);
		typeMap.put(KEY_CONSUMER, Consumer.class);
		typeMap.put(KEY_ACK, Acknowledgment.class);
		TYPE_MAP = ImmutableMap.copyOf(typeMap);
	}

	KafkaMessageContext() {
		// A fresh HashMap per instance keeps separate deliveries from sharing entries.
		super(new MapContext(new HashMap<>()));
	}

	static Map<String, Class> getTypeMap() {
		return TYPE_MAP;
	}

	void setMessages(List<ConsumerRecord<Object, Object>> messages) {
		put(KEY_MESSAGES, messages);
	}

	void setConsumer(Consumer consumer) {
		put(KEY_CONSUMER, consumer);
	}

	void setAcknowledgment(Acknowledgment ack) {
		put(KEY_ACK, ack);
	}

}
