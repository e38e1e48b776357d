package dev.dralaria.framework;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.security.Key;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

/**
 * Holds the routes of each request type, the interceptors and the request log, and serves them on a port.
 */
public class Router<U extends User> {

	private Map<RequestType, RouteMapper<U>> mappers ;
	private Map<RequestType, String[]> headers ;
	private List<RouteInterceptor> interceptors ;
	private Locker<Context> logger ;
	private JwtConsumer consumer ;
	private Function<JwtClaims, U> userCreator ;

	/**
	 * @param key the key that checks a token's signature
	 * @param userCreator turns the claims of a checked token into a user
	 */
	public Router(Key key, Function<JwtClaims, U> userCreator) {
		this.mappers = new EnumMap<>(RequestType.class) ;
		for(RequestType type : RequestType.values()) mappers.put(type, new RouteMapper<>(this)) ;
		this.headers = new EnumMap<>(RequestType.class) ;
		this.interceptors = new ArrayList<>() ;
		this.logger = new Locker<>() ;
		this.consumer = new JwtConsumerBuilder().setVerificationKey(key).build() ;
		this.userCreator = userCreator ;
	}

	/**
	 * Registers a response by the @Route of its exec method, in the mapper of the route's type.
	 */
	public Router<U> register(Response response) throws Exception {
		Method method = response.getClass().getDeclaredMethod("exec", Matcher.class, Context.class, HttpReader.class, HttpWriter.class) ;
		Route route = method.getAnnotation(Route.class) ;
		mappers.get(route.type()).register(response, method, route, Pattern.compile(route.path())) ;
		return this ;
	}

	public Router<U> addInterceptor(RouteInterceptor interceptor) {
		interceptors.add(interceptor) ;
		return this ;
	}

	public Router<U> activeReOrdering() {
		for(RouteMapper<U> mapper : mappers.values()) mapper.activeReOrdering() ;
		return this ;
	}

	public Router<U> setDefaultHeaders(RequestType type, String... headers) {
		this.headers.put(type, headers) ;
		return this ;
	}

	public String[] getDefaultHeaders(RequestType type) {
		return headers.getOrDefault(type, new String[0]) ;
	}

	public U getUser(String token) throws InvalidJwtException {
		return userCreator.apply(consumer.processToClaims(token)) ;
	}

	public void exec(Context context, HttpReader reader, HttpWriter writer) throws Exception {
		if(!mappers.get(context.getType()).exec(context, reader, writer, interceptors)) context.response(404) ;
	}

	public Locker<Context> getLogger() {
		return logger ;
	}

	/**
	 * Serves the port until the thread ends: one Client thread per connection.
	 */
	public void listen(int port) throws Exception {
		try(ServerSocket server = new ServerSocket(port)) {
			while(!server.isClosed()) new Client<>(server.accept(), this).start() ;
		}
	}

}
