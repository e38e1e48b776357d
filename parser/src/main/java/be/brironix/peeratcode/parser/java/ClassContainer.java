/*
 * Receives each class declared directly in a file or a class body.
 */
package be.brironix.peeratcode.parser.java;

public interface ClassContainer {

	void addClass(Class clazz);
}
