/*
 * Runs JavaParser over a sample file and short sources, then checks the model built from them, the
 * tokens' rebuilt text and the validation counters. Tests compare what find offers with expected
 * lists, so the order in which each element offers its parts is part of what they check.
 */
package be.brironix.peeratcode.parser.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import be.brironix.peeratcode.parser.TokenValidator;

public class JavaParserTest {

	private static final Path CART = Path.of("src/test/resources/Cart.java");

	private static JavaFile parse(String source) throws Exception {
		JavaFile file = new JavaFile();
		new JavaParser().parse(new BufferedReader(new StringReader(source)), file);
		return file;
	}

	private static List<JavaElement> elements(JavaElement element) {
		List<JavaElement> result = new ArrayList<>();
		// The finder records each part and rejects it, since add returns true, so find offers all
		// direct parts and returns null.
		element.find(e -> !result.add(e));
		return result;
	}

	private static String names(List<JavaElement> elements) {
		return elements.stream().map(e -> e instanceof Variable ? ((Variable) e).getName().getValue()
				: e instanceof Function ? (((Function) e).getName() == null ? "static" : ((Function) e).getName().getValue()) : e.toString()).collect(Collectors.joining(" "));
	}

	@Test
	public void mainParsesTheSample(@TempDir Path dir) throws Exception {
		Path out = dir.resolve("out.txt");
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// main prints to standard output, so output is captured here and restored in finally even
		// if main throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			JavaParser.main(new String[] { CART.toString(), out.toString() });
		} finally {
			System.setOut(stdout);
		}
		String text = printed.toString("UTF-8");
		assertTrue(text.contains("\n329 / 329\n"), text);
		assertTrue(text.contains("public Cart(final String name, int... counts) throws IOException, IllegalStateException { int total; String s; char c }"), text);
		// The written file must match the sample line for line once each tab becomes one space and
		// trailing blanks are stripped.
		List<String> source = Files.readAllLines(CART).stream().map(line -> line.replace('\t', ' ').stripTrailing()).collect(Collectors.toList());
		assertEquals(source, Files.readAllLines(out));

		JavaFile file = parse(Files.readString(CART));
		assertEquals("demo.shop", file.getPackage());
		assertEquals(List.of("java.util.List", "static java.lang.Math.max"), file.getImports());
		List<JavaElement> top = elements(file);
		assertEquals("@Deprecated", top.get(0).toString());
		Class cart = (Class) top.get(1);
		// Exactly two top-level parts: the annotation, kept as an element by JavaFile, then the
		// class.
		assertEquals(2, top.size());
		assertEquals("Cart<T>", cart.getName().getValue());
		assertEquals("Base", cart.getExtend().getValue());
		assertEquals("Runnable,Cloneable", cart.getImplement().getValue());
		List<JavaElement> members = elements(cart);
		// Class.find offers the class annotation first, then fields, initializer, constructor and
		// methods; the ninth part is checked against its own toString.
		assertEquals("@Deprecated LIMIT OTHER names static Cart map run " + members.get(8), names(members));

		Variable limit = (Variable) members.get(1);
		assertEquals(Modifier.PRIVATE | Modifier.STATIC | Modifier.FINAL, limit.getModifier());
		assertEquals("@SuppressWarnings(\"unused\")", names(new ArrayList<>(limit.getAnnotations())));
		assertEquals("k", names(elements(members.get(4))));
		Function constructor = (Function) members.get(5);
		// A constructor has no return type, so getType is null.
		assertNull(constructor.getType());
		assertEquals(Modifier.PUBLIC, constructor.getModifier());
		assertEquals("name counts total s c", names(elements(constructor)));
		assertTrue(constructor.getParameters().get(1).isElips());
		Function map = (Function) members.get(6);
		assertEquals("<R>", map.getGeneric().getValue());
		assertEquals("R", map.getType().getValue());
		assertEquals("f arr r", names(elements(map)));
		assertEquals("@Override r", names(elements(members.get(7))));
		assertEquals("x", names(elements(members.get(8))));
	}

	private static String tokens(String source) throws Exception {
		JavaParser parser = new JavaParser();
		parser.parse(new BufferedReader(new StringReader(source)), new JavaFile());
		StringWriter out = new StringWriter();
		parser.build(new BufferedWriter(out));
		return out.toString();
	}

	@Test
	public void tokenizerRules() throws Exception {
		// The line comment is dropped along with its quote, the block comment spans two lines, and
		// the escaped quotes stay inside one string token.
		String built = tokens("class A1 { // gone \"x\n\t/* one\n\ttwo */ String s2 = \"a \\\"b\\\" c\"; int x3;\n}");
		// Twelve tokens: class, A1, {, String, s2, =, the string, ;, int, x3, ; and }.
		assertEquals(12, TokenValidator.TOKENS);
		assertEquals(12, TokenValidator.MAX_VALIDATE);
		assertEquals("class A1 {\n\n        String s2 = \"a \\\"b\\\" c\"; int x3;\n}\n", built);
	}

	@Test
	public void grammarRules() throws Exception {
		Class clazz = parse("class A { @SuppressWarnings(\"x\") private int a = 5; void f() { try { } catch (B e) { } catch (C e) { int z = g(a); } "
				+ "if (a > 1) return; else a = 2; return a; } }").find(e -> e instanceof Class);
		// Equal counters mean some reading validated up to the last token.
		assertEquals(TokenValidator.TOKENS, TokenValidator.MAX_VALIDATE);
		Variable field = clazz.find(e -> e instanceof Variable);
		assertEquals(1, field.getAnnotations().size());
		assertEquals("\"x\"", field.getAnnotations().get(0).getValues().get(null).toString());
		assertEquals("5", field.find(e -> e instanceof Value).toString());
		Function method = clazz.find(e -> e instanceof Function);
		// Only z is offered: z, declared inside a catch block, is kept among the method's locals.
		assertEquals("z", names(elements(method)));
		assertEquals("g", ((Variable) method.find(e -> e instanceof Variable)).find(e -> e instanceof Value).toString());
	}
}
