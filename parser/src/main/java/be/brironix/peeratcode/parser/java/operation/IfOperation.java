/*
 * Represents an if statement with its condition value and nested body elements. find offers the
 * condition to the finder before it searches the body.
 */
package be.brironix.peeratcode.parser.java.operation;

import be.brironix.peeratcode.parser.java.JavaElement;
import be.brironix.peeratcode.parser.java.Value;

import java.util.function.Function;

public class IfOperation extends OperationBag {
    
    private Value condition;

    public IfOperation(Value condition) {
        super();

        this.condition = condition;
    }

    public Value getCondition() {
        return this.condition;
    }

    @Override
    public <E extends JavaElement> E find(Function<JavaElement, Boolean> finder) {
        // A match on the condition wins over any match in the body.
        if (finder.apply(this.condition)) {
            return (E) this.condition;
        }
        return super.find(finder);
    }
}
