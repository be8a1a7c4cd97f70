/*
 * Kafka deserializer that parses each message's bytes as XML into a HashMap, passes null data
 * through as null and wraps any parse failure in Kafka's SerializationException; configure and
 * close have nothing to do.
 */
package io.toro.martini.endpoint;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;

public final class XmlDeserializer implements Deserializer<Map> {

	private static final XmlMapper xmlMapper = new XmlMapper();

	@Override
	public void configure(Map configs, boolean isKey) {
		// no-op
	}

	@Override
	public Map deserialize(String topic, byte[] data) {
		if (data == null) return null;

		try {
			// The root element does not become a key: in the test, <item><id>3</id></item> becomes
			// {id=3}, with "3" as a string and not a number.
			return xmlMapper.readValue(data, HashMap.class);
		} catch (Exception e) {
			throw new SerializationException("Error deserializing XML message", e);
		}
	}

	@Override
	public void close() {
		// no-op
	}
}
