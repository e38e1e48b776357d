/*
 * Starts one router for all tests on a free port in a daemon thread, then checks its raw wire
 * output through plain sockets. The checks cover routing by method and path, status texts, JSON
 * and multipart bodies sent in pieces, token login, an interceptor, the request log, reordering
 * and websocket frames. The log queue and the port are static and shared by every test.
 */
package dev.dralaria.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.keys.HmacKey;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.dralaria.framework.utils.json.JsonMap;

public class RouterTest {

	static class Player extends User {
		String name ;

		Player(String name) {
			this.name = name ;
		}
	}

	/**
	 * The same key signs the tokens made here and verifies them in the router.
	 */
	static HmacKey key = new HmacKey("a test key that is thirty-two bytes long".getBytes(StandardCharsets.UTF_8)) ;
	/**
	 * Filled by the router's logger from its own thread; shared by all tests, so a reader skips
	 * entries that are not its own.
	 */
	static BlockingQueue<Context> log = new LinkedBlockingQueue<>() ;
	static int port ;

	@BeforeAll
	static void start() throws Exception {
		Router<Player> router = new Router<>(key, claims -> new Player(claims.getClaimValueAsString("sub"))) ;
		// Only GET answers carry X-Test; POST gets no default headers.
		router.setDefaultHeaders(RequestType.GET, "X-Test: yes") ;
		router.register(new Response() {
			@Route(path = "^/hello/(\\w+)$")
			public void exec(Matcher matcher, Context context, HttpReader reader, HttpWriter writer) throws Exception {
				context.response(200) ;
				writer.write("Hello " + matcher.group(1)) ;
			}
		}) ;
		router.register(new Response() {
			@Route(path = "^/status/(\\d+)$")
			public void exec(Matcher matcher, Context context, HttpReader reader, HttpWriter writer) throws Exception {
				// Answers with the path's number as the code and no body, so /status/503 checks
				// the text for 503.
				context.response(Integer.parseInt(matcher.group(1))) ;
			}
		}) ;
		router.register(new Response() {
			@Route(path = "^/greet$", type = RequestType.POST)
			public void exec(Matcher matcher, Context context, HttpReader reader, HttpWriter writer) throws Exception {
				JsonMap json = reader.readJson() ;
				context.response(200) ;
				writer.write(json.get("name") + " is " + json.get("age")) ;
			}
		}) ;
		router.register(new Response() {
			@Route(path = "^/upload$", type = RequestType.POST)
			public void exec(Matcher matcher, Context context, HttpReader reader, HttpWriter writer) throws Exception {
				context.response(200) ;
				// The form parts are joined with '|', so two fields give "first|second\nline".
				writer.write(String.join("|", reader.readMultiPartData())) ;
			}
		}) ;
		router.register(new Response() {
			@Route(path = "^/me$", needLogin = true)
			public void exec(Matcher matcher, Context context, HttpReader reader, HttpWriter writer) throws Exception {
				context.response(200) ;
				writer.write("You are " + ((Player) context.getUser()).name) ;
			}
		}) ;
		router.register(new Response() {
			@Route(path = "^/chat$", needLogin = true, websocket = true)
			public void exec(Matcher matcher, Context context, HttpReader reader, HttpWriter writer) throws Exception {
				JsonMap json ;
				while((json = reader.readJson()) != null) writer.write(((Player) context.getUser()).name + ": " + json.get("message")) ;
			}
		}) ;
		// Returning true lets the request through; for /hello/blocked or any request with an
		// X-Block header it answers 403 itself and returns false.
		router.addInterceptor((matcher, context, reader, writer, method) -> {
			if(!context.getPath().equals("/hello/blocked") && reader.getHeader("X-Block") == null) return true ;
			try {
				context.response(403) ;
			} catch(Exception e) {
				throw new IllegalStateException(e) ;
			}
			return false ;
		}) ;
		router.activeReOrdering() ;
		router.getLogger().listenAsync(log::add) ;
		// Port 0 makes the system pick a free port; the socket is closed so listen can bind that
		// number.
		try(ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort() ;
		}
		Thread server = new Thread(() -> {
			try {
				router.listen(port) ;
			} catch(Exception e) {
				e.printStackTrace() ;
			}
		}) ;
		// A daemon thread, so the endless listen loop does not keep the JVM alive after the tests.
		server.setDaemon(true) ;
		server.start() ;
		// Up to 100 tries 50 ms apart, about five seconds, until a request gets an answer; the
		// first that does ends setup.
		for(int i = 0; i < 100; i++) {
			try {
				get("/nowhere") ;
				return ;
			} catch(Exception e) {
				Thread.sleep(50) ;
			}
		}
	}

	/** Sends the request in the parts given, a pause between them, and reads the whole answer. */
	static String http(String... parts) throws Exception {
		try(Socket socket = new Socket("localhost", port)) {
			for(int i = 0; i < parts.length; i++) {
				// The 200 ms pause makes the server see each part in a separate read, so it must
				// wait for the rest of the body.
				if(i > 0) Thread.sleep(200) ;
				socket.getOutputStream().write(parts[i].getBytes(StandardCharsets.UTF_8)) ;
			}
			// readAllBytes returns only when the server closes the connection after its answer.
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8) ;
		}
	}

	static String get(String path, String... headers) throws Exception {
		// Each header passed in must end with "\r\n"; the last "\r\n" ends the header block.
		return http("GET " + path + " HTTP/1.1\r\n" + String.join("", headers) + "\r\n") ;
	}

	static String token(String subject) throws Exception {
		JsonWebSignature jws = new JsonWebSignature() ;
		// The subject goes into the JSON unescaped, so it must be a plain word.
		jws.setPayload("{\"sub\":\"" + subject + "\"}") ;
		jws.setKey(key) ;
		jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.HMAC_SHA256) ;
		return jws.getCompactSerialization() ;
	}

	@Test
	void routesByMethodAndPath() throws Exception {
		// Lines end with "\n", and the body follows the blank line.
		assertEquals("HTTP/1.1 200 OK\nX-Test: yes\n\nHello ana", get("/hello/ana")) ;
		assertTrue(get("/nowhere").startsWith("HTTP/1.1 404 Not Found\n")) ;
		// The route regex is anchored at both ends, so extra path segments do not match.
		assertTrue(get("/hello/ana/more").startsWith("HTTP/1.1 404 Not Found\n")) ;
		// The path exists only under GET, so POST gets 404.
		assertTrue(http("POST /hello/ana HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 Not Found\n")) ;
		// An unknown method gets no bytes at all, and the timeout turns a hang into a failure.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertEquals("", http("BREW /hello/ana HTTP/1.1\r\n\r\n"))) ;
	}

	@Test
	void statusTexts() throws Exception {
		assertTrue(get("/status/201").startsWith("HTTP/1.1 201 Created\n")) ;
		assertTrue(get("/status/226").startsWith("HTTP/1.1 226 IM Used\n")) ;
		assertTrue(get("/status/301").startsWith("HTTP/1.1 301 Moved Permanently\n")) ;
		assertTrue(get("/status/503").startsWith("HTTP/1.1 503 Service Unavailable\n")) ;
	}

	@Test
	void readsJsonAndMultipart() throws Exception {
		String json = "{\"name\": \"bob\", \"age\": 7}" ;
		assertTrue(http("POST /greet HTTP/1.1\r\nContent-Type: application/json\r\nContent-Length: " + json.length() + "\r\n\r\n" + json).endsWith("\n\nbob is 7")) ;
		String accented = "{\"name\": \"zo\u00e9\", \"age\": 7}" ;
		// Content-Length counts UTF-8 bytes, one more than length() for the accented name, and the
		// body is split just before the name's value.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertTrue(http("POST /greet HTTP/1.1\r\nContent-Length: " + accented.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + accented.substring(0, 9), accented.substring(9))
				.endsWith(" is 7"))) ;
		String body = "--XYZ\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nfirst\r\n"
				+ "--XYZ\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\nsecond\nline\r\n--XYZ--\r\n" ;
		// Split at the last "Content", so the second form part arrives in a later write.
		assertTrue(http("POST /upload HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=XYZ\r\nContent-Length: " + body.length() + "\r\n\r\n" + body.substring(0, body.lastIndexOf("Content")), body.substring(body.lastIndexOf("Content")))
				.endsWith("\n\nfirst|second\nline")) ;
	}

	@Test
	void loginByToken() throws Exception {
		assertTrue(get("/me").startsWith("HTTP/1.1 401 Unauthorized\n")) ;
		String token = token("ana") ;
		assertTrue(get("/me", "Authorization: Bearer " + token + "\r\n").endsWith("\n\nYou are ana")) ;
		// Swaps the second-to-last character between A and B; the last character may carry unused
		// bits of the base64url signature.
		String tampered = token.substring(0, token.length() - 2) + (token.charAt(token.length() - 2) == 'A' ? 'B' : 'A') + token.charAt(token.length() - 1) ;
		assertTrue(get("/me", "Authorization: Bearer " + tampered + "\r\n").startsWith("HTTP/1.1 401 Unauthorized\n")) ;
	}

	@Test
	void interceptorStopsRequest() throws Exception {
		// The exact match shows the 403 keeps the GET default header and has no body.
		assertEquals("HTTP/1.1 403 Forbidden\nX-Test: yes\n\n", get("/hello/blocked")) ;
		assertTrue(get("/hello/ana", "X-Block: yes\r\n").startsWith("HTTP/1.1 403 Forbidden\n")) ;
	}

	@Test
	void requestLogGetsEachRequest() throws Exception {
		get("/hello/logged") ;
		Context context ;
		// Waits up to five seconds for each entry and skips the other tests' requests.
		do {
			context = log.poll(5, TimeUnit.SECONDS) ;
		} while(context != null && !context.getPath().equals("/hello/logged")) ;
		assertEquals(RequestType.GET, context.getType()) ;
		assertEquals(200, context.getResponseCode()) ;
	}

	@Test
	void reOrderingKeepsEachPathOnItsRoute() throws Exception {
		// Alternates the two status routes with /hello paths, so reordering between requests must
		// never send a path to another route.
		for(int i = 0; i < 6; i++) {
			assertTrue(get("/status/" + (i % 2 == 0 ? 202 : 204)).startsWith("HTTP/1.1 20" + (i % 2 == 0 ? "2 Accepted" : "4 No Content"))) ;
			assertTrue(get("/hello/n" + i).endsWith("Hello n" + i)) ;
		}
		// Reordering must still keep the login check.
		assertTrue(get("/me").startsWith("HTTP/1.1 401")) ;
	}

	static void sendFrame(OutputStream out, String text) throws Exception {
		byte[] payload = text.getBytes(StandardCharsets.UTF_8) ;
		// Client frames must be masked; a fixed mask is enough here.
		byte[] mask = { 1, 2, 3, 4 } ;
		out.write(0x81) ;
		if(payload.length < 126) {
			// 0x80 is the mask bit; this writes lengths above 125 only in the 16-bit form, up to
			// 65535.
			out.write(0x80 | payload.length) ;
		} else {
			out.write(0x80 | 126) ;
			out.write(payload.length >> 8) ;
			out.write(payload.length) ;
		}
		out.write(mask) ;
		for(int i = 0; i < payload.length; i++) out.write(payload[i] ^ mask[i % 4]) ;
	}

	static String readFrame(InputStream in) throws Exception {
		assertEquals(0x81, in.read()) ;
		int length = in.read() ;
		// Server frames carry no mask, and 126 means a two-byte length follows.
		if(length == 126) length = (in.read() << 8) | in.read() ;
		return new String(in.readNBytes(length), StandardCharsets.UTF_8) ;
	}

	@Test
	void webSocketMessages() throws Exception {
		try(Socket socket = new Socket("localhost", port)) {
			OutputStream out = socket.getOutputStream() ;
			InputStream in = socket.getInputStream() ;
			// The key is the RFC 6455 sample, so its accept value is the one checked below.
			out.write(("GET /chat HTTP/1.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n").getBytes(StandardCharsets.UTF_8)) ;
			ByteArrayOutputStream head = new ByteArrayOutputStream() ;
			while(!head.toString(StandardCharsets.UTF_8).endsWith("\n\n")) head.write(in.read()) ;
			assertTrue(head.toString(StandardCharsets.UTF_8).startsWith("HTTP/1.1 101 Switching Protocols\n")) ;
			assertTrue(head.toString(StandardCharsets.UTF_8).contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\n")) ;
			// while this client is slow to send its token, other requests are served
			assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertTrue(get("/hello/ana").endsWith("Hello ana"))) ;
			// The token frame is read by the router, not by the route: the route's first message
			// is the next frame, as the "ana: hi" answer shows.
			sendFrame(out, "{\"token\": \"" + token("ana") + "\"}") ;
			sendFrame(out, "{\"message\": \"hi\"}") ;
			assertEquals("ana: hi", readFrame(in)) ;
			// With the JSON around it, this payload is over 125 bytes and so uses the 16-bit
			// length both ways.
			String longer = "x".repeat(300) ;
			sendFrame(out, "{\"message\": \"" + longer + "\"}") ;
			assertEquals("ana: " + longer, readFrame(in)) ;
		}
	}
}
