/*
 * Represents a method call made either on a starting value or chained after an earlier call, with
 * the called name token and the argument values. Chaining links each call to its predecessor
 * through previous, so a chain is walked backwards with getPrevious.
 */
package be.brironix.peeratcode.parser.java.operation;

import be.brironix.peeratcode.parser.Token;
import be.brironix.peeratcode.parser.java.JavaElement;
import be.brironix.peeratcode.parser.java.Operation;
import be.brironix.peeratcode.parser.java.Value;

import java.util.List;
import java.util.function.Function;

public class MethodCallOperation extends Operation {
    
    private Value start;
    private MethodCallOperation previous;
    private Token path;
    private List<Value> parameters;
    
    /**
     * Unchained form: previous stays null.
     */
    public MethodCallOperation(Value start, Token path, List<Value> parameters) {
        this.start = start;
        this.path = path;
        this.parameters = parameters;
    }

    /**
     * Chained form: start is left null and previous holds the earlier call in the chain.
     */
    public MethodCallOperation(MethodCallOperation previous, Token path, List<Value> parameters) {
        this((Value) null, path, parameters);
        this.previous = previous;
    }

    public MethodCallOperation getPrevious() {
        return this.previous;
    }

    public Token getPath() {
        return this.path;
    }

    public List<Value> getParameters() {
        return this.parameters;
    }

    @Override
    public <E extends JavaElement> E find(Function<JavaElement, Boolean> finder) {

        // start, previous and then each parameter are tested in that order. Depending on the
        // constructor used, one of start and previous is null, so the finder also receives null.
        if (finder.apply(this.start)) {
            return (E) this.start;
        }

        if (finder.apply(this.previous)) {
            return (E) this.previous;
        }

        for (Value param : this.parameters) {
            if (finder.apply(param)) {
                return (E) param;
            }
        }

        // The finder is applied only to these direct parts and is never run inside previous or the
        // parameters.
        return null;
    }
}
