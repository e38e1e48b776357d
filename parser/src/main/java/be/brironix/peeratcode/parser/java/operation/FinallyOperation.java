/*
 * Represents a finally block that holds only its nested elements through the inherited bag.
 */
package be.brironix.peeratcode.parser.java.operation;

public class FinallyOperation extends OperationBag {

	
	public FinallyOperation() {
		super();
	}
}
