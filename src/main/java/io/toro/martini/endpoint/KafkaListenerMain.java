/*
 * Reads every file named on the command line as JSON endpoint settings before starting anything,
 * then starts one listener per endpoint with print as its trigger. If a start throws, the
 * listeners already started are stopped and the error is rethrown out of main; otherwise a
 * shutdown hook stops them all.
 */
package io.toro.martini.endpoint;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.support.Acknowledgment;

/**
 * Starts a Kafka listener for each endpoint file given, printing each record it receives, until the
 * program is stopped.
 */
public final class KafkaListenerMain {

	private static final Logger logger = LoggerFactory.getLogger(KafkaListenerMain.class);

	private KafkaListenerMain() {}

	public static void main(String[] args) throws IOException {
		Preconditions.checkArgument(args.length > 0, "usage: KafkaListenerMain ENDPOINT_FILE...");
		final ObjectMapper mapper = new ObjectMapper();
		final List<KafkaListenerEndpoint> endpoints = new ArrayList<>();
		for (String path : args) {
			// A missing file or bad JSON throws IOException here, before any listener exists.
			endpoints.add(mapper.readValue(new File(path), KafkaListenerEndpoint.class));
		}

		final KafkaMessageDeferredTriggerFactory factory = new KafkaMessageDeferredTriggerFactory();
		final Map<DeferredTrigger<Void>, String> listeners = new LinkedHashMap<>();
		try {
			for (KafkaListenerEndpoint endpoint : endpoints) {
				listeners.put(factory.create(endpoint, KafkaListenerMain::print), endpoint.name());
			}
		} catch (RuntimeException e) {
			// The listener whose create threw was never put in the map, so only earlier ones are
			// stopped, in start order.
			stop(listeners);
			throw e;
		}
		Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(listeners)));
	}

	static void print(Context context) {
		// Expects a list of records under "messages"; each record prints as topic, partition,
		// offset, key and value separated by spaces, such as "single 0 4 null one".
		for (Object message : (List<?>) context.get("messages")) {
			final ConsumerRecord<?, ?> record = (ConsumerRecord<?, ?>) message;
			System.out.println(record.topic() + " " + record.partition() + " " + record.offset() + " "
					+ record.key() + " " + record.value());
		}
		final Acknowledgment ack = (Acknowledgment) context.get("ack");
		// The ack is null under the default ack mode and, when present, is given only after every
		// record has been printed.
		if (ack != null) {
			ack.acknowledge();
		}
	}

	private static void stop(Map<DeferredTrigger<Void>, String> listeners) {
		listeners.forEach((listener, name) ->
				listener.stop(() -> logger.info("Kafka listener '{}' stopped", name)));
	}
}
