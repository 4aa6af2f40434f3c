package com.espressif.iot.esptouch.util;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in replacement for the esptouch library: string to bytes.
 */
public class ByteUtil {

	/** The UTF-8 bytes of s. */
	public static byte[] getBytesByString(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
