/*
 * Base for contexts that forward both get and put to a wrapped context, given non-null at
 * construction, so a subclass overrides only the calls it changes.
 */
package io.toro.martini.endpoint;

import com.google.common.base.Preconditions;

abstract class DelegatingContext implements Context {

	private final Context delegate;

	DelegatingContext(Context delegate) {
		this.delegate = Preconditions.checkNotNull(delegate, "delegate is null");
	}

	@Override
	public Object get(String key) {
		return delegate.get(key);
	}

	@Override
	public void put(String key, Object value) {
		delegate.put(key, value);
	}
}
