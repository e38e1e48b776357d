/*
 * Keeps routes in four parallel arrays, where one index holds a route's response, handler method,
 * settings and path pattern. exec tests patterns in array order against the whole path and runs
 * the first match. A WebSocket route first upgrades and wraps the streams, a login-only route
 * without a user gets a 401, then the interceptors and the response run. With reordering on, order
 * counts matches and moves a route one place up once it has more matches than the route before it.
 */
package dev.dralaria.framework;

import dev.dralaria.framework.utils.json.JsonMap;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data wrapper and organizator for routes
 * @see Route
 * @see Router
 */
public class RouteMapper <U extends User> {

	private Router<U> router ;
	private Response[] responses ;
	private Method[] methods ;
	private Route[] routes ;
	private Pattern[] patterns ;
	/**
	 * Match counts per index, null until activeReOrdering; while null, order does nothing.
	 */
	private int[] calls ;
	/**
	 * Divisor applied to every count when one nears Integer.MAX_VALUE; it grows by one each time.
	 */
	private int dif ;

	public RouteMapper(Router<U> router) {
		this.router = router ;
		responses = new Response[0] ;
		methods = new Method[0] ;
		routes = new Route[0] ;
		patterns = new Pattern[0] ;
	}

	public void register(Response response, Method method, Route route, Pattern pattern) {
		int size = responses.length + 1 ;
		responses = addElement(responses, new Response[size], response) ;
		methods = addElement(methods, new Method[size], method) ;
		routes = addElement(routes, new Route[size], route) ;
		patterns = addElement(patterns, new Pattern[size], pattern) ;
		// Once reordering is on, each new registration resets every count to zero.
		if(calls != null) calls = new int[size] ;
	}

	public void activeReOrdering() {
		calls = new int[responses.length] ;
		dif = 2 ;
	}

	public boolean exec(Context context, HttpReader src, HttpWriter out, List<RouteInterceptor> interceptors) throws Exception {
		Response response = null ;
		Method method = null ;
		Matcher matcher = null ;
		Route route = null ;
		String path = context.getPath() ;
		synchronized (responses) {
			// The first pattern matching the whole path wins, so array order sets priority.
			for(int i = 0; i < responses.length; i++) {
				route = routes[i] ;
				Pattern pattern = patterns[i] ;
				matcher = pattern.matcher(path) ;
				if(!matcher.matches()) continue ;
				response = responses[i] ;
				method = methods[i] ;
				order(i) ;
				break ;
			}
		}
		if(response != null) {
			// the upgrade and the token are read out of the lock, so no other request waits for this client
			if(route.websocket()) {
				switchToWebSocket(src, out) ;
				src = new WebSocketReader(src) ;
				out = new WebSocketWriter(out) ;
				if(route.needLogin()) {
					// With login required, the first WebSocket message must be JSON whose "token"
					// field holds the token.
					String token = ((JsonMap) src.readJson()).get("token") ;
					context.setUser(router.getUser(token)) ;
				}
			}
			if(!context.isLogged() && route.needLogin()) {
				context.response(401) ;
				return true ;
			}
			// an interceptor returning false stops the request
			for(RouteInterceptor interceptor : interceptors)
				if(!interceptor.intercept(matcher, context, src, out, method)) return true ;
			response.exec(matcher, context, src, out) ;
			return true ;
		}
		// False means no route matched; every other outcome, including a 401 or a stopped request,
		// returns true.
		return false ;
	}

	private void order(int id) {
		if(calls == null) return ;
		// call is the count before this match: with counts [3, 4] and index 1 matched, call is 4
		// and calls[1] becomes 5. Since 4 > 3, the entries swap and the counts end as [4, 3].
		int call = calls[id]++ ;
		if(call >= Integer.MAX_VALUE - (dif+1)) {
			// Dividing every count by the same number keeps their relative order while leaving
			// room below Integer.MAX_VALUE.
			for(int i=0; i < calls.length; ++i) calls[i] /= dif ;
			++dif ;
			call = calls[id] ;
		}
		if(id < 1) return ;
		if(call > calls[id-1]) {
			switchElement(responses, id, id-1) ;
			switchElement(methods, id, id-1) ;
			switchElement(routes, id, id-1) ;
			switchElement(patterns, id, id-1) ;
			calls[id] = calls[id-1] ;
			calls[id-1] = call ;
		}
	}

	private <E> E[] addElement(E[] src, E[] arr, E e) {
		System.arraycopy(src, 0, arr, 0, src.length) ;
		arr[src.length] = e ;
		return arr ;
	}

	private<E> void switchElement(E[] arr, int a, int b) {
		E e = arr[a] ;
		arr[a] = arr[b] ;
		arr[b] = e ;
	}

	private void switchToWebSocket(HttpReader reader, HttpWriter writer) throws Exception {
		String key = reader.getHeader("Sec-WebSocket-Key") ;
		if(key == null) throw new IllegalArgumentException() ;
		writer.write("HTTP/1.1 101 Switching Protocols\n") ;
		writer.write("Connection: Upgrade\n") ;
		writer.write("Upgrade: websocket\n") ;
		// The accept value is the Base64 SHA-1 digest of the client's key joined with the fixed
		// WebSocket GUID, as the handshake requires.
		writer.write("Sec-WebSocket-Accept: " + printBase64Binary(MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("UTF-8"))) + "\n") ;
		writer.write("\n") ;
		writer.flush() ;
	}

    private String printBase64Binary(byte[] input) {
        // Four chars per three input bytes, rounded up: a 20-byte digest gives (22 / 3) * 4 = 28
        // chars, ending in one '=' because 2 bytes remain.
        char[] buf = new char[(input.length + 2) / 3 * 4];
        int len = _printBase64Binary(input,0,input.length,buf,0);
        assert len==buf.length;
        return new String(buf);
    }

    private int _printBase64Binary(byte[] input, int offset, int len, char[] buf, int ptr) {
        // encode elements until only 1 or 2 elements are left to encode
        int remaining = len;
        int i;
        for (i=offset;remaining >= 3; remaining -= 3, i += 3) {
            buf[ptr++] = encode(input[i] >> 2);
            buf[ptr++] = encode(
                                ((input[i]& 0x3)<< 4)
                                | ((input[i + 1] >> 4)& 0xF));
            buf[ptr++] = encode(
                                ((input[i + 1] & 0xF) << 2)
                                | ((input[i + 2] >> 6)& 0x3));
            buf[ptr++] = encode(input[i +2] & 0x3F);
        }
        // encode when exactly 1 element (left) to encode
        if (remaining == 1) {
            buf[ptr++] = encode(input[i] >> 2);
            buf[ptr++] = encode(((input[i]) & 0x3) << 4);
            buf[ptr++] = '=';
            buf[ptr++] = '=';
        }
        // encode when exactly 2 elements (left) to encode
        if (remaining == 2) {
            buf[ptr++] = encode(input[i] >> 2);
            buf[ptr++] = encode(((input[i]& 0x3) << 4) |
                                ((input[i + 1] >> 4) & 0xF));
            buf[ptr++] = encode((input[i + 1] & 0xF) << 2);
            buf[ptr++] = '=';
        }
        return ptr;
    }

    /**
     * Encodes a single 6bit part of base64 coding.
     */
    private char encode(int i) {
        // The mask keeps six bits, which also drops the sign bits that shifting a negative byte
        // carries in.
        return encodeMap[i&0x3F];
    }

    // array optimized for encode ops
    private static final char[] encodeMap = initEncodeMap();
    /**
     * Builds the standard Base64 alphabet: A-Z, a-z, 0-9, then '+' and '/'.
     */
    private static char[] initEncodeMap() {
        char[] map = new char[64];
        int i;
        for (i = 0; i < 26; i++)
            map[i] = (char) ('A' + i);
        for (i = 26; i < 52; i++)
            map[i] = (char) ('a' + (i - 26));
        for (i = 52; i < 62; i++)
            map[i] = (char) ('0' + (i - 52));
        map[62] = '+';
        map[63] = '/';
        return map;
    }

}
