/*
 * A leaf holding one token: find offers nothing, and a null token prints as "?".
 */
package be.brironix.peeratcode.parser.java;

import be.brironix.peeratcode.parser.Token;

public class Value extends JavaElement {

	private Token token;

	public Value(Token token) {
		this.token = token;
	}

	@Override
	public <E extends JavaElement> E find(java.util.function.Function<JavaElement, Boolean> finder) {
		return null;
	}

	@Override
	public String toString() {
		return this.token == null ? "?" : this.token.getValue();
	}
}
