/*
 * Represents a do-loop body that holds only its nested elements through the inherited bag.
 */
package be.brironix.peeratcode.parser.java.operation;

public class DoOperation extends OperationBag {


	public DoOperation() {
		super();
	}

	
}
