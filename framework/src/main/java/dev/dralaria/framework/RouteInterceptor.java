/*
 * Called with the route's match, context, streams and handler method before the handler runs.
 */
package dev.dralaria.framework;

import java.lang.reflect.Method;
import java.util.regex.Matcher;

public interface RouteInterceptor {

    abstract boolean intercept(Matcher matcher, Context context,  HttpReader reader, HttpWriter writer, Method method) ;

}
