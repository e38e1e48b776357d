/*
 * Represents a classic for loop, keeping the initializer variables, their values, the loop
 * condition and the update expressions beside the nested body elements. find searches the header
 * parts before the body, in that order, and returns the first element the finder accepts.
 */
package be.brironix.peeratcode.parser.java.operation;

import be.brironix.peeratcode.parser.java.JavaElement;
import be.brironix.peeratcode.parser.java.Value;
import be.brironix.peeratcode.parser.java.Variable;

import java.util.List;
import java.util.function.Function;

public class ForOperation extends OperationBag {
    
    private List<Variable> init_vars;
    private List<Value> init_values;
    private Value condition;
    private List<Value> updates;

    public ForOperation(List<Variable> init_vars, List<Value> init_values, Value condition, List<Value> updates) {
        super();
        this.init_vars = init_vars;
        this.init_values = init_values;
        this.condition = condition;
        this.updates = updates;
    }

    public List<Variable> initVars() {
        return this.init_vars;
    }

    
    public List<Value> initValues() {
        return this.init_values;
    }

    
    public Value getCondition() {
        return this.condition;
    }

    
    public List<Value> getUpdates() {
        return this.updates;
    }

    @Override
    public <E extends JavaElement> E find(Function<JavaElement, Boolean> finder) {
        // Initializer variables and values may be absent, so each list is skipped when it is null.
        if (this.init_vars != null) {
            for (Variable var : this.init_vars) {
                if (finder.apply(var)) {
                    return (E) var;
                }
            }
        }

        if (this.init_values != null) {
            for (Value val : this.init_values) {
                if (finder.apply(val)) {
                    return (E) val;
                }
            }
        }

        // The condition is passed to the finder without a null check, so the finder must accept a
        // null argument.
        if (finder.apply(this.condition)) {
            return (E) this.condition;
        }

        // Update expressions are scanned in list order after the condition.
        for (Value val : this.updates) {
            if (finder.apply(val)) {
                return (E) val;
            }
        }

        // The body is searched only when no header part matches, so a finder that would accept
        // both an initializer and a body element gets the initializer.
        return super.find(finder);
    }
}
