/*
 * A route's handler: exec gets the path match, context, reader and writer.
 */
package dev.dralaria.framework;

import java.util.regex.Matcher;

public interface Response {

	void exec(Matcher matcher, Context context, HttpReader reader, HttpWriter writer) throws Exception ;

}
