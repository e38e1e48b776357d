/*
 * Holds one static int that the generated Badge subclass reads through getBadge.
 */
package be.brironix.peeratcode.mapping;

public class TreasureInABottle {
	public static int context;
}
