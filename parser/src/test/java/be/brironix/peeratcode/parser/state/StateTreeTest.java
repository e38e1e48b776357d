/*
 * Drives a Parser over the state trees with a tokenizer that splits one line on spaces, each word
 * becoming a NAME token at its 1-based column. The main tree repeats the item tree through
 * multiple, and builders write what they saw into the list given as root.
 */
package be.brironix.peeratcode.parser.state;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import be.brironix.peeratcode.parser.Parser;
import be.brironix.peeratcode.parser.Token;
import be.brironix.peeratcode.parser.TokenType;
import be.brironix.peeratcode.parser.TokenValidator;
import be.brironix.peeratcode.parser.Tokenizer;

public class StateTreeTest {

	private static List<String> parse(String source, StateTree<Object> item) throws Exception {
		Parser<Object> parser = new Parser<>();
		parser.setTokenizer(new Tokenizer() {
			@Override
			public void parse(BufferedReader reader) throws Exception {
				int character = 1;
				for (String word : reader.readLine().split(" ")) {
					getTokens().add(new Token(1, character, word, TokenType.NAME));
					// The next word starts after this one and its space, so "a b a" gives columns
					// 1, 3 and 5.
					character += word.length() + 1;
				}
			}
		});
		StateTree<Object> main = new StateTree<>();
		main.multiple(item);
		parser.setStateTree(main);
		List<String> built = new ArrayList<>();
		parser.parse(new BufferedReader(new StringReader(source)), built);
		return built;
	}

	@Test
	public void longestReadingWinsAndFailedChoiceLeavesNoChange() throws Exception {
		StateTree<Object> item = new StateTree<>();
		StateTree<Object> a = item.then(validator -> validator.validate(token -> token.getValue().equals("a"), (bag, token) -> bag.set(new ArrayList<>(List.of("a")))));
		a.end((parent, bag) -> {
			((List<String>) parent).add("short " + bag.get());
			return null;
		});
		// fails after its first token was added to the bag's list
		a.then(validator -> validator.validate(token -> true, (bag, token) -> ((List<String>) bag.get()).add("x")) && validator.validate(token -> token.getValue().equals("z")));
		a.then(validator -> validator.validate(token -> token.getValue().equals("b"), (bag, token) -> ((List<String>) bag.get()).add("b"))).end((parent, bag) -> {
			((List<String>) parent).add("long " + bag.get());
			return null;
		});

		// "a b" is read by the longer b branch before the builder on a, then the last "a" by the
		// short builder; the bag's list holds no "x".
		assertEquals(List.of("long [a, b]", "short [a]"), parse("a b a", item));
		// The highest position validated is 3, so all three tokens were reached.
		assertEquals(3, TokenValidator.MAX_VALIDATE);
	}
}
