/*
 * Wraps a delegate Kafka deserializer and turns any exception it throws while deserializing into a
 * returned DeserializationException that carries the raw bytes and whether a key was being read.
 * configure picks the delegate class from the config map, accepting either a Class or a class
 * name, and creates the instance. It wraps a plain Deserializer in ExtendedDeserializer.Wrapper so
 * that both deserialize overloads can forward to it. configure then passes the same config map on
 * to the delegate, so configure must run before any deserialize call.
 */
package io.toro.martini.endpoint;

import com.google.common.base.Preconditions;

import java.util.Map;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.ExtendedDeserializer;
import org.springframework.util.ClassUtils;

/**
 * A {@link Deserializer} that handles any errors during the deserialization process of its
 * delegate by returning back a {@link DeserializationException} that can be further
 * inspected later.
 */
public final class ErrorHandlingDeserializer implements ExtendedDeserializer<Object> {

	/**
	 * Config keys naming the delegate class; each value may be a Class object or a fully qualified
	 * class name string.
	 */
	public static final String KEY_DESERIALIZER_CLASS = "toro.deserializer.key.delegate.class";
	public static final String VALUE_DESERIALIZER_CLASS = "toro.deserializer.value.delegate.class";

	private ExtendedDeserializer<Object> delegate;
	private boolean isKey;

	public ErrorHandlingDeserializer() {}

	public ErrorHandlingDeserializer(ExtendedDeserializer<Object> delegate) {
		this.delegate = delegate;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void configure(final Map<String, ?> configs, final boolean isKey) {
		final Object keyDeserializerClass = configs.get(KEY_DESERIALIZER_CLASS);
		final Object valueDeserializerClass = configs.get(VALUE_DESERIALIZER_CLASS);
		try {
			Class<?> clazz;
			// A key deserializer with no key class configured falls through to the value class
			// property.
			if (isKey && keyDeserializerClass != null) {
				clazz = (keyDeserializerClass instanceof Class)
						? (Class<?>) keyDeserializerClass
						: ClassUtils.forName((String) keyDeserializerClass, null);
			}
			else {
				clazz = (valueDeserializerClass instanceof Class)
						? (Class<?>) valueDeserializerClass
						: ClassUtils.forName((String) valueDeserializerClass, null);
			}
			// Classes that only implement Deserializer are wrapped so the header-aware overload
			// still has a delegate to call.
			if (ExtendedDeserializer.class.isAssignableFrom(clazz)) {
				delegate = (ExtendedDeserializer<Object>) clazz.newInstance();
			} else {
				delegate = new ExtendedDeserializer.Wrapper<>((Deserializer<Object>) clazz.newInstance());
			}
		}
		catch (ClassNotFoundException | LinkageError | InstantiationException | IllegalAccessException e) {
			throw new IllegalStateException(
					"Failed to configure the deserialization's error handling for " +
							(isKey ? "key" : "value") + " deserializer because an error occurred: ", e);
		}
		// Remembered so that each DeserializationException records whether it came from the key or
		// the value side.
		Preconditions.checkNotNull(delegate, "No delegate deserializer configured.");
		delegate.configure(configs, isKey);
		this.isKey = isKey;
	}

	@Override
	public Object deserialize(final String topic, final byte[] data) {
		try {
			return delegate.deserialize(topic, data);
		}
		catch (Exception e) {
			// The failure is returned as the deserialized object rather than thrown, so consumers
			// must check the result type before using it.
			return new DeserializationException("Failed to deserialize message", data, isKey, e);
		}
	}

	@Override
	public Object deserialize(final String topic, final Headers headers, final byte[] data) {
		try {
			return delegate.deserialize(topic, headers, data);
		}
		catch (Exception e) {
			return new DeserializationException("Failed to deserialize message", data, isKey, e);
		}
	}

	@Override
	public void close() {
		delegate.close();
	}
}
