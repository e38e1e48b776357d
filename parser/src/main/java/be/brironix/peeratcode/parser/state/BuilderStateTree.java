package be.brironix.peeratcode.parser.state;

import java.util.function.BiFunction;

import be.brironix.peeratcode.parser.Bag;

/**
 * Runs its builder with the current parent and the bag; the walk may stop here or go on.
 * Given as a tree to a sub-parse, it stands for the branch it ends.
 */
public class BuilderStateTree<E, B extends E> extends StateTree<E> {

	BuilderStateTree(StateTree<E> origin, BiFunction<E, Bag, B> builder) {
		this.origin = origin;
		this.builder = builder;
	}
}
