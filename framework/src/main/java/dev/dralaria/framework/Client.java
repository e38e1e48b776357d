/*
 * Serves one connection on its own thread: run reads the request line and headers, builds a
 * Context from the method, path, token user and the router's default headers, and hands it to the
 * router. A token the router rejects gets a 401 from readUser and ends the request. Any other
 * failure gets a 500, unless a response code was already set. After the socket closes, the context
 * is passed to the router's logger.
 */
package dev.dralaria.framework;

import java.net.Socket;

import org.jose4j.jwt.consumer.InvalidJwtException;

public class Client<U extends User> extends Thread {
	private HttpReader reader ;
	private HttpWriter writer ;
	private Router<U> router ;

	public Client(Socket socket, Router<U> router) throws Exception {
		this.reader = new HttpReader(socket) ;
		this.writer = new HttpWriter(socket) ;
		this.router = router ;
	}

	public void run() {
		Context context = null ;
		try {
			// Split on whitespace, so "GET /items HTTP/1.1" puts the method at index 0 and the
			// path at index 1.
			String[] requestLine = reader.readLine().split("\\s") ;
			reader.readHeaders() ;
			RequestType type = RequestType.valueOf(requestLine[0]) ;
			context = new Context(type, requestLine[1], readUser(type, reader), writer, router.getDefaultHeaders(type)) ;
			router.exec(context, reader, writer) ;
			writer.flush(); writer.close();
		} catch (InvalidJwtException e) {
			/* invalid token */
		} catch (Exception e) {
			e.printStackTrace();
			if(context != null && context.getResponseCode() == 0) {
				try {
					context.response(500) ;
					writer.flush(); writer.close() ;
				} catch(Exception e1) {
					/* client error*/
				}
			}
		} finally {
			// closing the writer closes the socket, whatever became of the request
			try {
				writer.close() ;
			} catch(Exception e) {
				/* client error */
			}
		}
		if (context != null) router.getLogger().setValue(context) ;

	}

	private User readUser(RequestType type, HttpReader reader) throws InvalidJwtException {
		String token = reader.getHeader("Authorization");
		if(token == null) return null ;
		// Drops the first seven characters, the length of a "Bearer " prefix.
		token = token.substring(7) ;
		try {
			return router.getUser(token) ;
		} catch(InvalidJwtException e) {
			try {
				writer.response(401, router.getDefaultHeaders(type)) ;
				writer.flush(); writer.close();
			} catch(Exception e1) {
				/* client error */
			}
			throw e ;
		}
	}

}
