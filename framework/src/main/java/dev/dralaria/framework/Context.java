/*
 * Carries one request's type, path and user to the route code, and sends its status line and
 * headers out through the writer. It records the code once the writer has taken it.
 */
package dev.dralaria.framework;

import java.util.Arrays;

/**
 * One served request: what was asked, by whom, and the code it was answered with (0 until then).
 */
public class Context {

	private RequestType type ;
	private String path ;
	private User user ;
	private HttpWriter writer ;
	private String[] defaultHeaders ;
	private int responseCode ;

	public Context(RequestType type, String path, User user, HttpWriter writer, String[] defaultHeaders) {
		this.type = type ;
		this.path = path ;
		this.user = user ;
		this.writer = writer ;
		this.defaultHeaders = defaultHeaders ;
	}

	public RequestType getType() {
		return type ;
	}

	public String getPath() {
		return path ;
	}

	@SuppressWarnings("unchecked")
	public <U extends User> U getUser() {
		// The cast is unchecked, so a wrong U fails with ClassCastException only where the caller
		// stores the result.
		return (U) user ;
	}

	public void setUser(User user) {
		this.user = user ;
	}

	public boolean isLogged() {
		return user != null ;
	}

	public int getResponseCode() {
		return responseCode ;
	}

	public void response(int code, String... headers) throws Exception {
		// Defaults come first, then the call's own headers: defaults {A} and headers {B, C} give
		// {A, B, C}.
		String[] all = Arrays.copyOf(defaultHeaders, defaultHeaders.length + headers.length) ;
		System.arraycopy(headers, 0, all, defaultHeaders.length, headers.length) ;
		writer.response(code, all) ;
		// Set only after the writer returns, so a throwing write leaves the previous code.
		responseCode = code ;
	}

}
