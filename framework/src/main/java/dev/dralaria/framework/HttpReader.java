/*
 * Reads an HTTP request from a socket: readHeaders fills a map keyed by lowercased header name,
 * then the body is read as lines, raw bytes, a big-endian int, Content-Length-sized JSON or
 * multipart parts. Text reads go through the BufferedReader and byte reads go to the raw stream,
 * so bytes the BufferedReader has already buffered are not returned by read(byte[]) or readInt.
 */
package dev.dralaria.framework;

import dev.dralaria.framework.utils.json.Json;
import dev.dralaria.framework.utils.json.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpReader {

	private static Pattern HEADER_PATTERN = Pattern.compile("^([^:]*):\\s*(.*)$") ;
	static JsonParser JSON_PARSER = new JsonParser() ;

	private Socket socket ;
	private InputStream in ;
	private BufferedReader reader ;
	private Map<String, String> headers ;

	public HttpReader(Socket socket) throws Exception {
		this.socket = socket ;
		this.in = socket.getInputStream() ;
		this.reader = new BufferedReader(new InputStreamReader(in)) ;
		headers = new HashMap<>() ;
	}

	/**
	 * Shares the socket, streams and header map with origin rather than copying them, so reads
	 * through either object advance the same stream.
	 */
	public HttpReader(HttpReader origin) throws Exception {
		this.socket = origin.socket ;
		this.in = origin.in ;
		this.reader = origin.reader ;
		this.headers = origin.headers ;
	}

	public boolean isClosed() {
		return socket.isClosed() ;
	}

	void readHeaders() throws Exception {
		String line ;
		while ((line = reader.readLine()) != null && line.length() > 0) {
			Matcher matcher = HEADER_PATTERN.matcher(line) ;
			// For "Content-Length: 12" the key is "content-length" and the value "12"; lines
			// without a colon are skipped, and a repeated name keeps its last value.
			if(matcher.matches()) headers.put(matcher.group(1).toLowerCase(), matcher.group(2)) ;
		}
	}

	public Set<String> getHeaders() {
		return headers.keySet() ;
	}

	public String getHeader(String key) {
		return headers.get(key.toLowerCase()) ;
	}

	public int read(byte[] buffer) throws IOException {
		return in.read(buffer) ;
	}

	public int read(char[] buffer) throws IOException {
		return reader.read(buffer) ;
	}

	public String readLine() throws IOException {
		return reader.readLine() ;
	}
	public boolean ready() throws IOException {
		return reader.ready() ;
	}

	public int readInt() throws Exception {
		int result = 0 ;
		// Big-endian: bytes 0, 0, 1, 2 give 258.
		result += (in.read() << 24) ;
		result += (in.read() << 16) ;
		result += (in.read() << 8) ;
		result += in.read() ;
		return result ;
	}

	@SuppressWarnings("unchecked")
	public <J extends Json> J readJson() throws Exception {
		// Integer.parseInt throws if the header is missing or not a number.
		int length = Integer.parseInt(headers.get("content-length")) ;
		if(length < 0) throw new IllegalArgumentException() ;
		StringBuilder content = new StringBuilder() ;
		int total = 0 ;
		while(total < length) {
			char[] buffer = new char[Math.min(8192, length - total)] ;
			int count = read(buffer) ;
			if(count < 0) break ;
			content.append(buffer, 0, count) ;
			// the length counts bytes: a char may take more than one
			total += new String(buffer, 0, count).getBytes().length ;
		}
		return (J) JSON_PARSER.parse(content.toString()) ;
	}

	public List<String> readMultiPartData() throws Exception {
		List<String> list = new ArrayList<>() ;
		String boundary = getHeader("content-type") ;
		if(boundary == null) return list ;
		// From "multipart/form-data; boundary=xyz" this keeps "xyz".
		boundary = boundary.split(";")[1].split("=")[1] ;
		String line = readLine() ;
		// parts follow each other up to the closing boundary, however the body arrives
		while(line != null && !line.startsWith("--" + boundary + "--")) {
			while((line = readLine()) != null && line.length() > 0) ;
			// Once the part's headers are skipped, body lines are joined with "\n" up to the next
			// boundary line and the final newline is dropped, so an empty part yields "".
			String buffer = "" ;
			while((line = readLine()) != null && !line.startsWith("--" + boundary))
				buffer += (line + "\n") ;
			if(buffer.length() < 1) buffer = "\n" ;
			list.add(buffer.substring(0, buffer.length() - 1)) ;
		}
		return list ;
	}
}
