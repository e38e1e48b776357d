/*
 * The root a parse fills: the package and imports, each rebuilt from the tokens gathered in a bag,
 * then the top-level annotations and classes in source order. Annotations read at top level go
 * both into that ordered list, where find sees them, and into a buffer the next class takes.
 */
package be.brironix.peeratcode.parser.java;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import be.brironix.peeratcode.parser.Bag;
import be.brironix.peeratcode.parser.Token;

/**
 * The root of a parse: its package, its imports, and the annotations and classes met in order.
 */
public class JavaFile extends JavaElement implements Annotation.AnnotableBuffer, ClassContainer {

	private String pack;
	private List<String> imports = new ArrayList<>();

	private List<JavaElement> elements = new ArrayList<>();
	private final List<Annotation> buffer = new ArrayList<>();

	public String getPackage() {
		return this.pack;
	}

	public void setPackage(Bag bag) {
		// Token values are joined with nothing between them, so tokens demo, . and shop give
		// "demo.shop".
		this.pack = join(bag.get());
	}

	/**
	 * A static import comes with "static " before its name.
	 */
	public List<String> getImports() {
		return this.imports;
	}

	public void addImport(Bag bag) {
		this.imports.add((bag.has("static") ? "static " : "") + join(bag.get()));
	}

	private static String join(List<Token> tokens) {
		return tokens.stream().map(Token::getValue).collect(Collectors.joining());
	}

	@Override
	public void addClass(Class clazz) {
		this.elements.add(clazz);
	}

	@Override
	public void addAnnotationBuffer(Annotation annotation) {
		// Unlike Class, the annotation is also kept as an element, so the test sees "@Deprecated"
		// first at top level.
		this.elements.add(annotation);
		this.buffer.add(annotation);
	}

	@Override
	public List<Annotation> getAnnotationBuffer() {
		return take(this.buffer);
	}

	@Override
	public <E extends JavaElement> E find(java.util.function.Function<JavaElement, Boolean> finder) {
		return find(finder, this.elements);
	}
}
