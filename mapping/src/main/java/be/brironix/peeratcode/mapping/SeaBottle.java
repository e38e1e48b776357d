/*
 * Declares an annotation type with no elements, kept in class files by default.
 */
package be.brironix.peeratcode.mapping;

public @interface SeaBottle {
}
