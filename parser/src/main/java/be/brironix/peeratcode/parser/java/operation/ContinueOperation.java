/*
 * Models a continue statement as an operation with no child elements, so a search through it
 * always returns null.
 */
package be.brironix.peeratcode.parser.java.operation;

import be.brironix.peeratcode.parser.java.JavaElement;
import be.brironix.peeratcode.parser.java.Operation;

import java.util.function.Function;

public class ContinueOperation extends Operation {

    @Override
    public <E extends JavaElement> E find(Function<JavaElement, Boolean> finder) {
        return null;
    }
}
