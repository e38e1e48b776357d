package dev.dralaria.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Put on a Response's exec method: the path is a regex matched against the whole request path.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Route {

	String path() ;

	RequestType type() default RequestType.GET ;

	boolean needLogin() default false ;

	boolean websocket() default false ;

}
