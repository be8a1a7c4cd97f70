/*
 * Stores context values in the caller's own map, kept by reference and not copied, so changes made
 * through either are seen by both; a null map is rejected when constructed.
 */
package io.toro.martini.endpoint;

import com.google.common.base.Preconditions;

import java.util.Map;

final class MapContext implements Context {

	private final Map<String, Object> map;

	MapContext(Map<String, Object> map) {
		this.map = Preconditions.checkNotNull(map, "map is null");
	}

	@Override
	public Object get(String key) {
		return map.get(key);
	}

	@Override
	public void put(String key, Object value) {
		map.put(key, value);
	}
}
