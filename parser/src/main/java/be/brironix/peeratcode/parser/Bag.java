package be.brironix.peeratcode.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a walk gathers: one default value and named ones.
 */
public class Bag {

	private Object value;
	private Map<String, Object> map = new HashMap<>();

	@SuppressWarnings("unchecked")
	public <E> E get() {
		return (E) this.value;
	}

	public void set(Object value) {
		this.value = value;
	}

	@SuppressWarnings("unchecked")
	public <E> E get(String key) {
		return (E) this.map.get(key);
	}

	public void set(String key, Object value) {
		this.map.put(key, value);
	}

	/**
	 * True for a key set to null too.
	 */
	public boolean has(String key) {
		return this.map.containsKey(key);
	}

	public void remove(String key) {
		this.map.remove(key);
	}

	/**
	 * A copy for a choice to try: the lists and maps that actions add to are copied too, so a
	 * failed choice leaves this bag as it was.
	 */
	public Bag copy() {
		Bag bag = new Bag();
		bag.value = copy(this.value);
		for (Map.Entry<String, Object> entry : this.map.entrySet()) {
			bag.map.put(entry.getKey(), copy(entry.getValue()));
		}
		return bag;
	}

	private static Object copy(Object value) {
		if (value instanceof List) {
			return new ArrayList<>((List<?>) value);
		}
		if (value instanceof Map) {
			return new LinkedHashMap<>((Map<?, ?>) value);
		}
		return value;
	}

	@Override
	public String toString() {
		return "Bag[" + this.value + ", " + this.map + "]";
	}
}
