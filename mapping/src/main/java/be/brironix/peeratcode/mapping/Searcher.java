/*
 * Declares an interface with no methods, used only as the Treasures constructor parameter type.
 */
package be.brironix.peeratcode.mapping;

public interface Searcher{
}
