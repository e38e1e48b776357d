/*
 * Represents an enhanced for loop that keeps the declared element type and name tokens and the
 * iterated value, with the loop body in the inherited bag. find tests the iterated value first and
 * then falls back to the body elements.
 */
package be.brironix.peeratcode.parser.java.operation;

import be.brironix.peeratcode.parser.Token;
import be.brironix.peeratcode.parser.java.JavaElement;
import be.brironix.peeratcode.parser.java.Value;

import java.util.function.Function;

public class ForeachOperation extends OperationBag {
    
    private Token type;
    private Token name;
    private Value iterator;

    public ForeachOperation(Token type, Token name, Value iterator) {
        super();

        this.type = type;
        this.name = name;
        this.iterator = iterator;
    }


    public Token getType() {
        return this.type;
    }

    public Token getName() {
        return this.name;
    }

    public Value getIterator() {
        return this.iterator;
    }

    @Override
    public <E extends JavaElement> E find(Function<JavaElement, Boolean> finder) {
        // Type and name are tokens, not elements, so only the iterator is offered to the finder
        // here.
        if (finder.apply(this.iterator)) {
            return (E) this.iterator;
        }
        return super.find(finder);
    }
}
