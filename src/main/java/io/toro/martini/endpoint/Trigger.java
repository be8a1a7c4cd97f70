package io.toro.martini.endpoint;

/**
 * What runs for each delivery of an endpoint.
 */
interface Trigger {

	/**
	 * A throw here does not stop the listener; the next record still fires.
	 */
	void fire(Context context);
}
