/*
 * The HTTP methods a route can be registered under.
 */
package dev.dralaria.framework;

public enum RequestType {

	GET, POST, PUT, DELETE, PATCH, HEAD, OPTIONS ;

}
