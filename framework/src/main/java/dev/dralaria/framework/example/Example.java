/*
 * Builds a router whose HMAC key checks tokens and whose user is a Player named by the token's
 * subject, with plain-text default headers for GET and POST. It registers four routes: a path
 * capture, a JSON POST, a login-only page and a websocket echo. It prints each served request from
 * the log, prints a token signed for "ana", then serves the port given as the first argument.
 */
package dev.dralaria.framework.example;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.keys.HmacKey;

import dev.dralaria.framework.Context;
import dev.dralaria.framework.HttpReader;
import dev.dralaria.framework.HttpWriter;
import dev.dralaria.framework.RequestType;
import dev.dralaria.framework.Response;
import dev.dralaria.framework.Route;
import dev.dralaria.framework.Router;
import dev.dralaria.framework.User;
import dev.dralaria.framework.utils.json.JsonMap;

/**
 * An example program: java Example PORT. It prints a token for its user "ana", then each request served.
 */
public class Example {

	public static class Player extends User {
		private String name ;

		public Player(String name) {
			this.name = name ;
		}

		public String getName() {
			return name ;
		}
	}

	public static void main(String[] args) throws Exception {
		// The string's bytes are the key; the same key signs the printed token and verifies
		// incoming ones.
		HmacKey key = new HmacKey("the example key, thirty-two bytes or more".getBytes(StandardCharsets.UTF_8)) ;
		// The "sub" claim becomes the Player name, the claim that setSubject fills below.
		Router<Player> router = new Router<>(key, claims -> new Player(claims.getClaimValueAsString("sub"))) ;
		router.setDefaultHeaders(RequestType.GET, "Content-Type: text/plain") ;
		router.setDefaultHeaders(RequestType.POST, "Content-Type: text/plain") ;

		router.register(new Response() {
			@Route(path = "^/hello/(\\w+)$")
			public void exec(Matcher matcher, Context context, HttpReader reader, HttpWriter writer) throws Exception {
				// The status goes out before the body, as in every route here.
				context.response(200) ;
				// group(1) is the (\w+) part, so /hello/ana answers "Hello ana".
				writer.write("Hello " + matcher.group(1) + "\n") ;
			}
		}) ;
		router.register(new Response() {
			@Route(path = "^/greet$", type = RequestType.POST)
			public void exec(Matcher matcher, Context context, HttpReader reader, HttpWriter writer) throws Exception {
				JsonMap json = reader.readJson() ;
				context.response(200) ;
				writer.write("Hello " + json.get("name") + ", you are " + json.get("age") + "\n") ;
			}
		}) ;
		router.register(new Response() {
			@Route(path = "^/me$", needLogin = true)
			public void exec(Matcher matcher, Context context, HttpReader reader, HttpWriter writer) throws Exception {
				// needLogin keeps this route from running without a user, and the assignment picks
				// Player as U.
				Player player = context.getUser() ;
				context.response(200) ;
				writer.write("You are " + player.getName() + "\n") ;
			}
		}) ;
		router.register(new Response() {
			@Route(path = "^/echo$", websocket = true)
			public void exec(Matcher matcher, Context context, HttpReader reader, HttpWriter writer) throws Exception {
				// readJson gives null once the client closes, which ends the loop and the handler.
				JsonMap json ;
				while((json = reader.readJson()) != null) writer.write("echo: " + json.get("message")) ;
			}
		}) ;

		// Prints one line per served request, such as "GET /hello/ana 200".
		router.getLogger().listenAsync(context -> System.out.println(context.getType() + " " + context.getPath() + " " + context.getResponseCode())) ;

		JwtClaims claims = new JwtClaims() ;
		claims.setSubject("ana") ;
		JsonWebSignature jws = new JsonWebSignature() ;
		jws.setPayload(claims.toJson()) ;
		jws.setKey(key) ;
		jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.HMAC_SHA256) ;
		System.out.println("token for ana: " + jws.getCompactSerialization()) ;

		// With no argument, args[0] throws; otherwise listen blocks, serving the port.
		router.listen(Integer.parseInt(args[0])) ;
	}

}
