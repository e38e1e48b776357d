/*
 * Represents a return statement with an optional value. find returns that value when it exists and
 * the finder accepts it, and null otherwise.
 */
package be.brironix.peeratcode.parser.java.operation;

import be.brironix.peeratcode.parser.java.JavaElement;
import be.brironix.peeratcode.parser.java.Operation;
import be.brironix.peeratcode.parser.java.Value;

import java.util.function.Function;

public class ReturnOperation extends Operation {

    private Value value;

    public ReturnOperation(Value value) {
        this.value = value;
    }

    public Value getValue() {
        return this.value;
    }

    @Override
    public <E extends JavaElement> E find(Function<JavaElement, Boolean> finder) {
        // A bare return has a null value, which is never passed to the finder.
        return this.value != null ? (finder.apply(this.value) ? (E) this.value : null) : null;
    }
}
