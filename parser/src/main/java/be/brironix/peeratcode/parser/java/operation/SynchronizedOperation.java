/*
 * Represents a synchronized block made of the locked value and the nested body elements. find
 * checks the value before the body.
 */
package be.brironix.peeratcode.parser.java.operation;

import be.brironix.peeratcode.parser.java.JavaElement;
import be.brironix.peeratcode.parser.java.Value;

import java.util.function.Function;

public class SynchronizedOperation extends OperationBag {

    private Value value;

    /**
     * The implicit superclass constructor still creates the empty element list for the body.
     */
    public SynchronizedOperation(Value value) {
        this.value = value;
    }

    public Value getValue() {
        return this.value;
    }

    @Override
    public <E extends JavaElement> E find(Function<JavaElement, Boolean> finder) {
        if (finder.apply(this.value)) {
            return (E) this.value;
        }
        return super.find(finder);
    }
}
