package be.brironix.peeratcode.parser;

/**
 * One piece of source, with its 1-based line and column.
 */
public class Token {

	private int line;
	private int character;
	private String value;
	private TokenType type;

	public Token(int line, int character, String value, TokenType type) {
		this.line = line;
		this.character = character;
		this.value = value;
		this.type = type;
	}

	public int getLine() {
		return this.line;
	}

	public int getCharacter() {
		return this.character;
	}

	public String getValue() {
		return this.value;
	}

	public TokenType getType() {
		return this.type;
	}

	/**
	 * One token at this one's place whose value joins both values.
	 */
	public Token concat(Token token) {
		return new Token(this.line, this.character, this.value + token.getValue(), this.type);
	}

	@Override
	public String toString() {
		return "Token[" + this.line + ":" + this.character + " " + this.type + " " + this.value + "]";
	}
}
