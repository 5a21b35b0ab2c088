package com.taldelor.api360.utils;

import java.nio.charset.StandardCharsets;

/**
 * UTF-8 conversion between text and the bytes that packets, files and HTTP bodies carry.
 */
public final class ByteText {
    private ByteText() {
    }

    /** The text of UTF-8 bytes; null gives null. */
    public static String decode(byte[] data) {
	return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public static String decode(byte[] data, int offset, int length) {
	return new String(data, offset, length, StandardCharsets.UTF_8);
    }

    /** The UTF-8 bytes of a text; null gives an empty array. */
    public static byte[] encode(String text) {
	return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    public static boolean isEmpty(CharSequence text) {
	return text == null || text.length() == 0;
    }
}
