/*
 * An empty class marked with Treasure, the processor test's input.
 */
import be.brironix.peeratcode.mapping.Treasure;

@Treasure
public class Chest {
}
