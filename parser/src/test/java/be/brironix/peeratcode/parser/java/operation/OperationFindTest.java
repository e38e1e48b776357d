/*
 * Checks the order in which each operation kind offers its parts to find, and that the first
 * accepted part is returned. Parts are recorded through their toString, so a Variable shows as
 * "int body" and a Value as its token.
 */
package be.brironix.peeratcode.parser.java.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import be.brironix.peeratcode.parser.Token;
import be.brironix.peeratcode.parser.TokenType;
import be.brironix.peeratcode.parser.java.JavaElement;
import be.brironix.peeratcode.parser.java.Value;
import be.brironix.peeratcode.parser.java.Variable;

public class OperationFindTest {

	private static Token token(String value) {
		return new Token(1, 1, value, TokenType.NAME);
	}

	private static Value value(String value) {
		return new Value(token(value));
	}

	/** What find offers, in order, when nothing is accepted. */
	private static List<String> offered(JavaElement element) {
		List<String> result = new ArrayList<>();
		// Rejecting every part makes find offer all of them; String.valueOf also records a null
		// part as "null".
		element.find(e -> !result.add(String.valueOf(e)));
		return result;
	}

	private static <O extends OperationBag> O withBody(O operation) {
		// Adds one local to the operation; the expected lists have it after the operation's own
		// parts.
		operation.addVariable(new Variable(null, 0, token("int"), token("body"), false));
		return operation;
	}

	@Test
	public void partsAreSearchedInOrder() {
		assertEquals(List.of("cond", "int body"), offered(withBody(new IfOperation(value("cond")))));
		assertEquals(List.of("cond", "int body"), offered(withBody(new WhileOperation(value("cond")))));
		assertEquals(List.of("lock", "int body"), offered(withBody(new SynchronizedOperation(value("lock")))));
		assertEquals(List.of("items", "int body"), offered(withBody(new ForeachOperation(token("int"), token("i"), value("items")))));
		assertEquals(List.of("int i", "zero", "cond", "up", "int body"), offered(withBody(new ForOperation(
				List.of(new Variable(null, 0, token("int"), token("i"), false)), List.of(value("zero")), value("cond"), List.of(value("up"))))));
		assertEquals(List.of("int r", "int body"), offered(withBody(new TryOperation(new Variable(null, 0, token("int"), token("r"), false)))));
		// A try with no resource offers only its body.
		assertEquals(List.of("int body"), offered(withBody(new TryOperation())));
		assertEquals(List.of("start", "null", "a", "b"), offered(new MethodCallOperation(value("start"), token("f"), List.of(value("a"), value("b")))));
		assertEquals(List.of("x"), offered(new ReturnOperation(value("x"))));
		// A return with no value offers nothing.
		assertEquals(List.of(), offered(new ReturnOperation(null)));
		assertEquals(List.of("e"), offered(new ThrowOperation(value("e"))));
	}

	@Test
	public void firstAcceptedPartWins() {
		Value cond = value("x");
		Value body = value("x");
		IfOperation operation = new IfOperation(cond);
		operation.addOperation(new ReturnOperation(body));
		// Two equal-looking values: the condition is offered before the body, so it is the one
		// returned.
		assertSame(cond, operation.find(e -> e instanceof Value && e.toString().equals("x")));
		// The ReturnOperation is offered, not the value inside it, because find looks only at
		// direct parts, so nothing matches.
		assertSame(null, operation.find(e -> e instanceof Value && e != cond));
	}
}
