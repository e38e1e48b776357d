package be.brironix.peeratcode.mapping;

/**
 * Marks a type for TreasureProcessor, which then writes and compiles the Badge class.
 */
public @interface Treasure {
}
