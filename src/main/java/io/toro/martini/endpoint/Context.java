/*
 * A mutable, string-keyed set of values that a listener fills and hands to a trigger on each
 * firing.
 */
package io.toro.martini.endpoint;

interface Context {

	Object get(String key);

	void put(String key, Object value);
}
