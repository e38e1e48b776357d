/*
 * Represents a switch statement that holds no cases or values, so find always returns null.
 */
package be.brironix.peeratcode.parser.java.operation;

import be.brironix.peeratcode.parser.java.JavaElement;
import be.brironix.peeratcode.parser.java.Operation;

import java.util.function.Function;

public class SwitchOperation extends Operation {


    @Override
    public <E extends JavaElement> E find(Function<JavaElement, Boolean> finder) {
        return null;
    }
}
