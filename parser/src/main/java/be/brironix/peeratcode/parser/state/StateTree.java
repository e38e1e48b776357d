package be.brironix.peeratcode.parser.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import be.brironix.peeratcode.parser.Bag;
import be.brironix.peeratcode.parser.Token;
import be.brironix.peeratcode.parser.TokenValidator;

/**
 * A state of the grammar: it holds one check, a sub-tree to parse, a builder, or nothing (an entry
 * state). Its choices are tried in the order they were added, then its builders, then its own
 * stop, so the longest reading wins.
 */
public class StateTree<E> {

	private Function<TokenValidator, Boolean> checker;
	StateTree<?> sub;
	BiConsumer<Bag, Bag> group;
	BiFunction<E, Bag, ?> builder;
	StateTree<E> origin;

	private List<StateTree<E>> childs = new ArrayList<>();
	private List<StateTree<E>> builders = new ArrayList<>();
	private List<StateTree<?>> multiples = new ArrayList<>();
	private boolean end;

	public StateTree() {
	}

	StateTree(Function<TokenValidator, Boolean> checker) {
		this.checker = checker;
	}

	public StateTree<E> then(Function<TokenValidator, Boolean> checker) {
		StateTree<E> state = new StateTree<>(checker);
		this.childs.add(state);
		return state;
	}

	/**
	 * A plain jump to an existing state, in the same bag.
	 */
	@SuppressWarnings("unchecked")
	public StateTree<E> then(StateTree<?> tree) {
		this.childs.add((StateTree<E>) tree);
		return (StateTree<E>) tree;
	}

	public StateTree<E> unique(Function<TokenValidator, Boolean> checker) {
		return then(checker);
	}

	/**
	 * A new state that parses the tree once, in a bag of its own, then goes on.
	 */
	public StateTree<E> unique(StateTree<?> tree) {
		StateTree<E> state = new StateTree<>();
		state.sub = tree;
		this.childs.add(state);
		return state;
	}

	/**
	 * Zero or more sub-parses of the tree, each in a new bag, before this state's choices.
	 */
	public StateTree<E> multiple(StateTree<?> tree) {
		this.multiples.add(tree);
		return this;
	}

	public StateTree<E> loop() {
		this.childs.add(this);
		return this;
	}

	public StateTree<E> end() {
		this.end = true;
		return this;
	}

	/**
	 * A builder state, reached as this state's last choice: a non-null result of the builder is
	 * the parent of everything after it.
	 */
	public <B extends E> BuilderStateTree<E, B> end(BiFunction<E, Bag, B> builder) {
		BuilderStateTree<E, B> state = new BuilderStateTree<>(this, builder);
		this.builders.add(state);
		return state;
	}

	/**
	 * Walks this tree over all the tokens with root as the first parent.
	 */
	public void parse(List<Token> tokens, E root) {
		new Walk(tokens).walk(this, 0, new Bag(), root);
	}

	/**
	 * Where a walk stands after a state: the next token and the bag.
	 */
	static class Step {
		int position;
		Bag bag;

		Step(int position, Bag bag) {
			this.position = position;
			this.bag = bag;
		}
	}

	/**
	 * One walk over the tokens of a file; a sub-parse of the same tree, at the same token, under
	 * the same parent is done once and its result reused.
	 */
	static class Walk {
		private List<Token> tokens;
		private Map<List<Object>, Step> done = new HashMap<>();

		Walk(List<Token> tokens) {
			this.tokens = tokens;
		}

		Step sub(StateTree<?> tree, int position, Object parent) {
			StateTree<?> start = tree.origin != null ? tree.origin : tree;
			List<Object> key = List.of(start, position, parent);
			if (this.done.containsKey(key)) {
				return this.done.get(key);
			}
			this.done.put(key, null);
			Step step = walk(start, position, new Bag(), parent);
			this.done.put(key, step);
			return step;
		}

		@SuppressWarnings("unchecked")
		<E> Step walk(StateTree<E> state, int position, Bag bag, Object parent) {
			if (state.checker != null) {
				TokenValidator validator = new TokenValidator(this.tokens, position, bag);
				if (!state.checker.apply(validator)) {
					return null;
				}
				position = validator.getPosition();
			}
			if (state.sub != null) {
				Step step = sub(state.sub, position, parent);
				if (step == null) {
					return null;
				}
				position = step.position;
				if (state.group != null) {
					state.group.accept(bag, step.bag);
				}
			}
			if (state.builder != null) {
				Object built = ((BiFunction<Object, Bag, ?>) state.builder).apply(parent, bag);
				if (built != null) {
					parent = built;
				}
			}
			for (boolean more = true; more;) {
				more = false;
				for (StateTree<?> tree : state.multiples) {
					Step step = sub(tree, position, parent);
					if (step != null && step.position > position) {
						position = step.position;
						more = true;
						break;
					}
				}
			}
			for (List<StateTree<E>> choices : List.of(state.childs, state.builders)) {
				for (StateTree<E> choice : choices) {
					Step step = walk(choice, position, bag.copy(), parent);
					if (step != null) {
						return step;
					}
				}
			}
			return state.end || state.builder != null ? new Step(position, bag) : null;
		}
	}
}
