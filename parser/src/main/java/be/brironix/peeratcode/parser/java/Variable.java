/*
 * A field, parameter or local: annotations, modifier flags, type and name tokens, a flag for a
 * trailing "..." and an optional initial value. find offers the annotations, then the value;
 * toString prints the declaration without the value.
 */
package be.brironix.peeratcode.parser.java;

import java.util.ArrayList;
import java.util.List;

import be.brironix.peeratcode.parser.Token;

public class Variable extends JavaElement {

	public static interface VariableContainer {

		void addVariable(Variable variable);
	}

	private List<Annotation> annotations;
	private int mod;
	private Token type;
	private Token name;
	/**
	 * True for a variable-arity parameter; printed as "..." between type and name, e.g. "int...
	 * counts".
	 */
	private boolean elips;
	private Value value;

	public Variable(List<Annotation> annotations, int mod, Token type, Token name, boolean elips) {
		this(annotations, mod, type, name, elips, null);
	}

	public Variable(List<Annotation> annotations, int mod, Token type, Token name, boolean elips, Value value) {
		this.annotations = annotations;
		this.mod = mod;
		this.type = type;
		this.name = name;
		this.elips = elips;
		this.value = value;
	}

	public List<Annotation> getAnnotations() {
		return this.annotations;
	}

	public int getModifier() {
		return this.mod;
	}

	public Token getName() {
		return this.name;
	}

	public boolean isElips() {
		return this.elips;
	}

	@Override
	public <E extends JavaElement> E find(java.util.function.Function<JavaElement, Boolean> finder) {
		List<JavaElement> parts = new ArrayList<>();
		if (this.annotations != null) {
			parts.addAll(this.annotations);
		}
		// With no initializer only the annotations are offered.
		if (this.value != null) {
			parts.add(this.value);
		}
		return find(finder, parts);
	}

	@Override
	public String toString() {
		// Gives "int body" for no annotations and modifier 0, since both helpers return an empty
		// string then.
		return annotations(this.annotations) + modifiers(this.mod) + this.type.getValue() + (this.elips ? "... " : " ") + this.name.getValue();
	}
}
