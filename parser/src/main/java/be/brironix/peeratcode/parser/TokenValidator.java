package be.brironix.peeratcode.parser;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Reads the tokens from one position on, for the check of one state.
 */
public class TokenValidator {

	/**
	 * The most tokens validated from the start of the file, and the number of its tokens.
	 */
	public static int MAX_VALIDATE;
	public static int TOKENS;

	private List<Token> tokens;
	private int position;
	private Bag bag;

	public TokenValidator(List<Token> tokens, int position, Bag bag) {
		this.tokens = tokens;
		this.position = position;
		this.bag = bag;
	}

	public int getPosition() {
		return this.position;
	}

	public boolean validate(Function<Token, Boolean> check) {
		return validate(check, null);
	}

	/**
	 * If the next token passes, the action runs on the bag, the token is consumed and true comes
	 * back; else nothing changes.
	 */
	public boolean validate(Function<Token, Boolean> check, BiConsumer<Bag, Token> action) {
		if (this.position >= this.tokens.size()) {
			return false;
		}
		Token token = this.tokens.get(this.position);
		if (!check.apply(token)) {
			return false;
		}
		if (action != null) {
			action.accept(this.bag, token);
		}
		this.position++;
		MAX_VALIDATE = Math.max(MAX_VALIDATE, this.position);
		return true;
	}
}
