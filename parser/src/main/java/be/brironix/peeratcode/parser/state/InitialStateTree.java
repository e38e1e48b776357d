package be.brironix.peeratcode.parser.state;

/**
 * An entry state: it holds no check.
 */
public class InitialStateTree<E> extends StateTree<E> {
}
