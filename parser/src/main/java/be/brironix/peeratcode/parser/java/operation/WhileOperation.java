/*
 * Represents a while loop with its condition value and nested body elements. find offers the
 * condition first and then searches the body.
 */
package be.brironix.peeratcode.parser.java.operation;

import be.brironix.peeratcode.parser.java.JavaElement;
import be.brironix.peeratcode.parser.java.Value;

import java.util.function.Function;

public class WhileOperation extends OperationBag {

    private Value condition;

    public WhileOperation(Value condition) {
        super();

        this.condition = condition;
    }

    public Value getCondition() {
        return this.condition;
    }

    @Override
    public <E extends JavaElement> E find(Function<JavaElement, Boolean> finder) {
        // A match on the condition is returned before any body element is examined.
        if (finder.apply(this.condition)) {
            return (E) this.condition;
        }
        return super.find(finder);
    }
}
