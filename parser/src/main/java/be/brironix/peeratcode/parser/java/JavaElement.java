package be.brironix.peeratcode.parser.java;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * An element of the model built by the parse.
 */
public abstract class JavaElement {

	/**
	 * The flag for 'default', which has no reflection flag of its own: the bit above Modifier's.
	 */
	public static final int DEFAULT = 1 << 16;

	/**
	 * Offers this element's own parts to the finder in order, and returns the first it accepts, or
	 * null.
	 */
	public abstract <E extends JavaElement> E find(java.util.function.Function<JavaElement, Boolean> finder);

	@SuppressWarnings("unchecked")
	static <E extends JavaElement> E find(java.util.function.Function<JavaElement, Boolean> finder, Iterable<? extends JavaElement> elements) {
		if (elements != null) {
			for (JavaElement element : elements) {
				if (finder.apply(element)) {
					return (E) element;
				}
			}
		}
		return null;
	}

	/**
	 * What was buffered, for the declaration built next; the buffer is emptied.
	 */
	static List<Annotation> take(List<Annotation> buffer) {
		List<Annotation> result = new ArrayList<>(buffer);
		buffer.clear();
		return result;
	}

	static String annotations(List<Annotation> annotations) {
		String result = "";
		if (annotations != null) {
			for (Annotation annotation : annotations) {
				result += annotation + " ";
			}
		}
		return result;
	}

	static String modifiers(int mod) {
		String result = Modifier.toString(mod) + ((mod & DEFAULT) != 0 ? " default" : "");
		return mod == 0 ? "" : result.trim() + " ";
	}
}
