/*
 * Unchecked exception for Kafka listener failures, with an optional cause.
 */
package io.toro.martini.endpoint;

class KafkaListenerException extends RuntimeException {
	KafkaListenerException(String message) {
		super(message);
	}
	KafkaListenerException(String message, Throwable cause) {
		super(message, cause);
	}
}
