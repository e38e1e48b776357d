package be.brironix.peeratcode.parser.state;

import java.util.function.BiConsumer;

import be.brironix.peeratcode.parser.Bag;

/**
 * Parses a tree as a sub-tree in a new local bag, with the current parent, then hands both bags
 * to the group. Not generic: its lambdas are given to the raw type.
 */
@SuppressWarnings("rawtypes")
public class RedirectStateTree extends StateTree {

	public RedirectStateTree(StateTree<?> tree, BiConsumer<Bag, Bag> group) {
		this.sub = tree;
		this.group = group;
	}
}
