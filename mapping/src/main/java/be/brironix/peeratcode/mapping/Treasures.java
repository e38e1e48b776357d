/*
 * Declares a generic class whose constructor takes a Searcher and stores nothing.
 */
package be.brironix.peeratcode.mapping;

public class Treasures<T> {
	public Treasures(Searcher repo) {
	}
}
