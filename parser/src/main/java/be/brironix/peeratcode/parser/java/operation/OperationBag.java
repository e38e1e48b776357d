/*
 * Provides the shared container behaviour for block-like operations. Variables and nested
 * operations go into one ordered list, and find scans that list in insertion order. Subclasses
 * that carry header parts test those first and then call this find for the body.
 */
package be.brironix.peeratcode.parser.java.operation;

import be.brironix.peeratcode.parser.java.JavaElement;
import be.brironix.peeratcode.parser.java.Operation;
import be.brironix.peeratcode.parser.java.Variable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The default operation implementation, containing other operations.
 */
public class OperationBag extends Operation implements Variable.VariableContainer, Operation.OperationContainer {

    /**
     * Variables and operations share this single list, so the insertion order across both kinds is
     * kept.
     */
    private List<JavaElement> elements = new ArrayList<>();

    @Override
    public void addVariable(Variable var) {
        this.elements.add(var);
    }

    @Override
    public void addOperation(Operation operation) {
        this.elements.add(operation);
    }

    @Override
    public <E extends JavaElement> E find(Function<JavaElement, Boolean> finder) {
        if (this.elements != null) {
            for (JavaElement obj : this.elements) {
                // The first element in insertion order that the finder accepts is returned. A null
                // result means nothing matched.
                if (finder.apply(obj)) {
                    return (E) obj;
                }
            }
        }

        return null;
    }
}
