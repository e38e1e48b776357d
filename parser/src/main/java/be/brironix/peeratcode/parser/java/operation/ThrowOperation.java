/*
 * Represents a throw statement carrying the thrown value. find tests only that value, since there
 * is no body to search.
 */
package be.brironix.peeratcode.parser.java.operation;

import be.brironix.peeratcode.parser.java.JavaElement;
import be.brironix.peeratcode.parser.java.Operation;
import be.brironix.peeratcode.parser.java.Value;

import java.util.function.Function;

public class ThrowOperation extends Operation {

	private Value value;

	public ThrowOperation(Value value) {
		this.value = value;
	}

	public Value getValue() {
		return this.value;
	}

	@Override
	public <E extends JavaElement> E find(Function<JavaElement, Boolean> finder) {
		// Unlike the return operation, the value is handed to the finder without a null check.
		return finder.apply(this.value) ? (E) this.value : null;
	}
}
