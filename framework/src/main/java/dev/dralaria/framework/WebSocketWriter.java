/*
 * Frames each written string as one final text frame and hands the bytes to the inherited
 * byte-array write.
 */
package dev.dralaria.framework;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes RFC 6455 frames to the socket of an upgraded request.
 */
public class WebSocketWriter extends HttpWriter {

	public WebSocketWriter(HttpWriter origin) throws Exception {
		super(origin) ;
	}

	/**
	 * Sends the message as one unmasked text frame.
	 */
	@Override
	public void write(String message) throws IOException {
		byte[] payload = message.getBytes(StandardCharsets.UTF_8) ;
		ByteArrayOutputStream frame = new ByteArrayOutputStream() ;
		// 0x81 is the FIN bit plus opcode 1, a text frame.
		frame.write(0x81) ;
		if(payload.length < 126) {
			frame.write(payload.length) ;
		} else if(payload.length < 65536) {
			// 126 marks a 16-bit length, high byte then low; write keeps only the low 8 bits, so
			// 300 goes out as 0x01, 0x2C.
			frame.write(126) ;
			frame.write(payload.length >> 8) ;
			frame.write(payload.length) ;
		} else {
			frame.write(127) ;
			// 127 marks a 64-bit length, sent as eight bytes from the most significant down.
			for(int shift = 56; shift >= 0; shift -= 8) frame.write((int) ((long) payload.length >> shift)) ;
		}
		frame.write(payload) ;
		write(frame.toByteArray()) ;
	}

}
