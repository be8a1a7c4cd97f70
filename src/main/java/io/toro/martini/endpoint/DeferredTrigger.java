package io.toro.martini.endpoint;

/**
 * A {@link Trigger} bound to a running listener, which can be stopped.
 */
interface DeferredTrigger<T> {

	T fire(Context context);

	/**
	 * The callback runs once stopped; the test expects it to have run when stop returns.
	 */
	void stop(Runnable callback);
}
