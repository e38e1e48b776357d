/*
 * Wraps a parsed JSON object's map and returns its values cast to whatever type the caller
 * expects.
 */
package dev.dralaria.framework.utils.json;

import java.util.Map;

/**
 * A JSON object.
 */
public class JsonMap extends Json {

	private Map<?, ?> map ;

	public JsonMap(Map<?, ?> map) {
		this.map = map ;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		// The cast is unchecked, so a wrong type fails only where the caller uses the value.
		return (T) map.get(key) ;
	}

}
