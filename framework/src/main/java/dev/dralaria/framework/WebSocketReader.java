/*
 * Turns each frame a client sends after an upgrade into parsed JSON, one frame per readJson call.
 * It gives null on a close frame or when the stream ends.
 */
package dev.dralaria.framework;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import dev.dralaria.framework.utils.json.Json;

/**
 * Reads RFC 6455 frames from the socket of an upgraded request.
 */
public class WebSocketReader extends HttpReader {

	public WebSocketReader(HttpReader origin) throws Exception {
		super(origin) ;
	}

	/**
	 * Reads one masked text frame from the client; null once the client closes.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <J extends Json> J readJson() throws Exception {
		byte[] head = read(2) ;
		// The low four bits are the opcode, and 8 is close; null means the stream ended before two
		// bytes.
		if(head == null || (head[0] & 0x0F) == 8) return null ;
		// Seven bits give the length: 126 means two more length bytes follow, 127 means eight.
		long length = head[1] & 0x7F ;
		if(length > 125) {
			byte[] extended = read(length == 126 ? 2 : 8) ;
			length = 0 ;
			// Big-endian: the bytes 0x01 0x2C give 300.
			for(byte b : extended) length = (length << 8) | (b & 0xFF) ;
		}
		// An unmasked frame gets an all-zero mask, so the XOR leaves its bytes unchanged.
		byte[] mask = (head[1] & 0x80) != 0 ? read(4) : new byte[4] ;
		byte[] payload = read((int) length) ;
		for(int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4] ;
		return (J) JSON_PARSER.parse(new String(payload, StandardCharsets.UTF_8)) ;
	}

	private byte[] read(int length) throws IOException {
		byte[] result = new byte[length] ;
		int total = 0 ;
		while(total < length) {
			byte[] buffer = new byte[length - total] ;
			// With a byte array this calls the inherited read overload, not this private one.
			int count = read(buffer) ;
			if(count < 0) return null ;
			System.arraycopy(buffer, 0, result, total, count) ;
			total += count ;
		}
		return result ;
	}

}
