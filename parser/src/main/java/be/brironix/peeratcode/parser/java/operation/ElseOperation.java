/*
 * Represents an else branch that holds only its nested elements through the inherited bag.
 */
package be.brironix.peeratcode.parser.java.operation;

public class ElseOperation extends OperationBag {

	
	public ElseOperation() {
		super();
	}
}
