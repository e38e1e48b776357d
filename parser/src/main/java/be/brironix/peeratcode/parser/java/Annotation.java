/*
 * An annotation as the parse keeps it: its name token and, when written with arguments, a map from
 * each argument name token to its value. Its find offers only those values, and toString writes it
 * back as source.
 */
package be.brironix.peeratcode.parser.java;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import be.brironix.peeratcode.parser.Token;

public class Annotation extends JavaElement {

	/**
	 * Keeps the annotations read before a declaration: the declaration built next takes them.
	 */
	public static interface AnnotableBuffer {

		void addAnnotationBuffer(Annotation annotation);

		List<Annotation> getAnnotationBuffer();
	}

	private Token name;
	private Map<Token, Value> values;

	public Annotation(Token name) {
		this(name, null);
	}

	public Annotation(Token name, Map<Token, Value> values) {
		this.name = name;
		this.values = values;
	}

	public Map<Token, Value> getValues() {
		return this.values;
	}

	@Override
	public <E extends JavaElement> E find(java.util.function.Function<JavaElement, Boolean> finder) {
		// With no map, as from the name-only constructor, nothing is offered and null comes back.
		return this.values == null ? null : find(finder, this.values.values());
	}

	@Override
	public String toString() {
		String result = "@" + this.name.getValue();
		if (this.values != null) {
			// A null key is the unnamed form, so {null → "x"} prints as ("x").
			result += this.values.entrySet().stream().map(entry -> (entry.getKey() == null ? "" : entry.getKey().getValue() + "=") + entry.getValue())
					.collect(Collectors.joining(", ", "(", ")"));
		}
		return result;
	}
}
