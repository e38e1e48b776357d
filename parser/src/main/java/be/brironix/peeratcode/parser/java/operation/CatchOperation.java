/*
 * Represents a catch clause that keeps the caught type tokens and the bound name token. Its body
 * statements collect in the inherited bag, and the inherited find searches only those.
 */
package be.brironix.peeratcode.parser.java.operation;

import be.brironix.peeratcode.parser.Token;

import java.util.List;

public class CatchOperation extends OperationBag {

	private List<Token> types;
	private Token name;

	public CatchOperation(List<Token> types, Token name) {
		this.types = types;
		this.name = name;
	}

	public List<Token> getTypes() {
		return this.types;
	}

	public Token getName() {
		return this.name;
	}
}
