/*
 * Marker for endpoint settings types; Type lists the trigger kinds, of which a Kafka listener is
 * the only one.
 */
package io.toro.martini.endpoint;

interface Endpoint {

	enum Type {
		KAFKA_LISTENER
	}
}
