/*
 * A class declaration as the parse builds it: annotations, name, and the single tokens after
 * extends and implements, then its members in the order the parse adds them. Fields, methods and
 * nested classes all go into one list, which find searches after the annotations. Annotations read
 * inside the body wait in a separate buffer until the next declaration takes them.
 */
package be.brironix.peeratcode.parser.java;

import java.util.ArrayList;
import java.util.List;

import be.brironix.peeratcode.parser.Token;

/**
 * A class: its annotations, then its fields, methods, initializers and nested classes in order.
 */
public class Class extends JavaElement implements Annotation.AnnotableBuffer, Variable.VariableContainer, Function.FunctionContainer, ClassContainer {

	private List<Annotation> annotations;
	private Token name;
	private Token extend;
	private Token implement;

	/**
	 * Members in source order; toString and find both walk them in that order.
	 */
	private List<JavaElement> elements = new ArrayList<>();
	private final List<Annotation> buffer = new ArrayList<>();

	public Class(List<Annotation> annotations, Token name) {
		this(annotations, name, null, null);
	}

	public Class(List<Annotation> annotations, Token name, Token extend, Token implement) {
		this.annotations = annotations;
		this.name = name;
		this.extend = extend;
		this.implement = implement;
	}

	public Token getName() {
		return this.name;
	}

	public Token getExtend() {
		return this.extend;
	}

	public Token getImplement() {
		return this.implement;
	}

	@Override
	public void addVariable(Variable variable) {
		this.elements.add(variable);
	}

	@Override
	public void addFunction(Function function) {
		this.elements.add(function);
	}

	@Override
	public void addClass(Class clazz) {
		this.elements.add(clazz);
	}

	@Override
	public void addAnnotationBuffer(Annotation annotation) {
		this.buffer.add(annotation);
	}

	@Override
	public List<Annotation> getAnnotationBuffer() {
		// Hands out and empties the buffer, so each pending annotation goes to one declaration
		// only.
		return take(this.buffer);
	}

	@Override
	public <E extends JavaElement> E find(java.util.function.Function<JavaElement, Boolean> finder) {
		E result = find(finder, this.annotations);
		return result != null ? result : find(finder, this.elements);
	}

	@Override
	public String toString() {
		String result = annotations(this.annotations) + "class " + this.name.getValue();
		if (this.extend != null) {
			result += " extends " + this.extend.getValue();
		}
		if (this.implement != null) {
			result += " implements " + this.implement.getValue();
		}
		result += " {";
		for (JavaElement element : this.elements) {
			// Nested lines get one more tab: a member printing "a\nb" appears as "\ta\n\tb".
			result += "\n\t" + element.toString().replace("\n", "\n\t");
		}
		return result + "\n}";
	}
}
