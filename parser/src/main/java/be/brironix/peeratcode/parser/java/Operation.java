package be.brironix.peeratcode.parser.java;

/**
 * A statement of a method body.
 */
public abstract class Operation extends JavaElement {

	public static interface OperationContainer {

		void addOperation(Operation operation);
	}
}
