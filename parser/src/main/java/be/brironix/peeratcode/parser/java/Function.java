/*
 * A method, constructor or initializer: its annotations, modifier flags, optional generic and
 * return type, name, parameters and thrown types, plus the local variables the parse adds from its
 * body. find offers annotations, then parameters, then locals, one level deep. toString writes a
 * one-line header followed by the locals in braces.
 */
package be.brironix.peeratcode.parser.java;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import be.brironix.peeratcode.parser.Token;

/**
 * A method, a constructor (no return type) or an initializer (no name): it holds its locals.
 */
public class Function extends JavaElement implements Annotation.AnnotableBuffer, Variable.VariableContainer {

	public static interface FunctionContainer {

		void addFunction(Function function);
	}

	private List<Annotation> annotations;
	/**
	 * Reflection Modifier bits, possibly with JavaElement.DEFAULT; 0 prints no modifiers.
	 */
	private int mod;
	/**
	 * The type-parameter token printed before the return type, e.g. "<R>".
	 */
	private Token generic;
	private Token type;
	private Token name;
	private List<Variable> parameters;
	private List<Token> throwables;

	/**
	 * Locals the parse adds from the body; the grammar test finds z, declared inside a catch
	 * block, here.
	 */
	private List<Variable> locals = new ArrayList<>();
	private final List<Annotation> buffer = new ArrayList<>();

	public Function(List<Annotation> annotations, int mod, Token generic, Token type, Token name, List<Variable> parameters, List<Token> throwables) {
		this.annotations = annotations;
		this.mod = mod;
		this.generic = generic;
		this.type = type;
		this.name = name;
		this.parameters = parameters;
		this.throwables = throwables;
	}

	public Function(List<Annotation> annotations, int mod, Token type, Token name) {
		// Short form with no generic, parameters or throws; toString then prints the name followed
		// by "()".
		this(annotations, mod, null, type, name, null, null);
	}

	public int getModifier() {
		return this.mod;
	}

	public Token getGeneric() {
		return this.generic;
	}

	public Token getType() {
		return this.type;
	}

	public Token getName() {
		return this.name;
	}

	public List<Variable> getParameters() {
		return this.parameters;
	}

	@Override
	public void addVariable(Variable variable) {
		this.locals.add(variable);
	}

	@Override
	public void addAnnotationBuffer(Annotation annotation) {
		this.buffer.add(annotation);
	}

	@Override
	public List<Annotation> getAnnotationBuffer() {
		return take(this.buffer);
	}

	/**
	 * Offers its annotations, its parameters, then its locals.
	 */
	@Override
	public <E extends JavaElement> E find(java.util.function.Function<JavaElement, Boolean> finder) {
		List<JavaElement> parts = new ArrayList<>();
		if (this.annotations != null) {
			parts.addAll(this.annotations);
		}
		if (this.parameters != null) {
			parts.addAll(this.parameters);
		}
		parts.addAll(this.locals);
		return find(finder, parts);
	}

	@Override
	public String toString() {
		String result = annotations(this.annotations) + modifiers(this.mod);
		if (this.generic != null) {
			result += this.generic.getValue() + " ";
		}
		if (this.type != null) {
			result += this.type.getValue() + " ";
		}
		if (this.name != null) {
			// Null parameters print as "()"; a null name, as for an initializer, prints no name or
			// parentheses at all.
			result += this.name.getValue() + (this.parameters == null ? "()" : this.parameters.stream().map(Variable::toString).collect(Collectors.joining(", ", "(", ")"))) + " ";
		}
		if (this.throwables != null) {
			result += "throws " + this.throwables.stream().map(Token::getValue).collect(Collectors.joining(", ")) + " ";
		}
		// Locals join with "; " inside "{ " and " }": total, s and c give "{ int total; String s;
		// char c }", and no locals give "{  }".
		return result + this.locals.stream().map(Variable::toString).collect(Collectors.joining("; ", "{ ", " }"));
	}
}
