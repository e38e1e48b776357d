package be.brironix.peeratcode.parser;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a source into the list of tokens that the parser walks.
 */
public abstract class Tokenizer {

	private List<Token> tokens = new ArrayList<>();

	public List<Token> getTokens() {
		return this.tokens;
	}

	public abstract void parse(BufferedReader reader) throws Exception;
}
