/*
 * Represents a try block with an optional resource variable and nested body elements. When a
 * resource is present, find tests it first and then searches the body.
 */
package be.brironix.peeratcode.parser.java.operation;

import be.brironix.peeratcode.parser.java.JavaElement;
import be.brironix.peeratcode.parser.java.Variable;

import java.util.function.Function;

public class TryOperation extends OperationBag {

    private Variable resource;

    public TryOperation() {
        super();
    }

    /**
     * Chaining to this() runs the bag setup first, so the body list exists before the resource is
     * set.
     */
    public TryOperation(Variable resource) {
        this();
        this.resource = resource;
    }

    public Variable getResource() {
        return this.resource;
    }

    @Override
    public <E extends JavaElement> E find(Function<JavaElement, Boolean> finder) {
        // Without a resource, or when the finder rejects it, the search falls through to the body
        // elements.
        return this.resource != null ? (finder.apply(this.resource) ? (E) this.resource : super.find(finder)) : super.find(finder);
    }
}
