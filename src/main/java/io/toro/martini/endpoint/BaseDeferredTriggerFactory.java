/*
 * Abstract factory tied to one endpoint class, rejected if null, whose subclasses turn an endpoint
 * and its trigger into a running listener that can be stopped.
 */
package io.toro.martini.endpoint;

import com.google.common.base.Preconditions;

import java.util.Map;

/**
 * Creates the {@link DeferredTrigger} of an endpoint of type {@code E}.
 */
abstract class BaseDeferredTriggerFactory<E extends Endpoint, T> {

	private final Class<E> endpointType;

	BaseDeferredTriggerFactory(Class<E> endpointType) {
		this.endpointType = Preconditions.checkNotNull(endpointType, "endpointType is null");
	}

	/**
	 * Each value a fired context holds under one of these keys is null or an instance of its
	 * mapped class, as the test checks.
	 */
	public abstract Map<String, Class> getContextTypeMap();

	public abstract Endpoint.Type getTriggerType();

	public abstract DeferredTrigger<T> create(E endpoint, Trigger trigger);
}
