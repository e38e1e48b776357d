package be.brironix.peeratcode.parser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.util.List;

import be.brironix.peeratcode.parser.state.StateTree;

/**
 * Reads a source with its tokenizer and walks its state tree over the tokens.
 */
public class Parser<E> {

	private Tokenizer tokenizer;
	private StateTree<E> container;

	public void setTokenizer(Tokenizer tokenizer) {
		this.tokenizer = tokenizer;
	}

	public void setStateTree(StateTree<E> container) {
		this.container = container;
	}

	public void parse(BufferedReader reader, E root) throws Exception {
		List<Token> tokens = this.tokenizer.getTokens();
		tokens.clear();
		this.tokenizer.parse(reader);
		TokenValidator.TOKENS = tokens.size();
		TokenValidator.MAX_VALIDATE = 0;
		this.container.parse(tokens, root);
	}

	/**
	 * Writes the tokens of the last parse back out, each at its own line and column.
	 */
	public void build(BufferedWriter writer) throws Exception {
		int line = 1;
		int character = 1;
		for (Token token : this.tokenizer.getTokens()) {
			for (; line < token.getLine(); line++) {
				writer.write('\n');
				character = 1;
			}
			for (; character < token.getCharacter(); character++) {
				writer.write(' ');
			}
			writer.write(token.getValue());
			character += token.getValue().length();
		}
		writer.write('\n');
		writer.flush();
		writer.close();
	}
}
