package com.taldelor.api360.utils;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts packet bodies with the session's 8-byte key (DES, one 8-byte block at a time). The body
 * comes zero-padded to a multiple of 8 (Packet.encode): the last padding byte is set to the
 * padding's length, so decrypt can strip it again.
 */
public final class Crypto {
    private static final String CIPHER = "DES/ECB/NoPadding";

    private Crypto() {
    }

    /**
     * Encrypts data from offset to its end, which must be a multiple of 8 bytes whose last padding
     * bytes (1 to 8) are zeros. The bytes before offset stay in the clear.
     */
    public static byte[] encrypt(byte[] key, byte[] data, int offset, int padding) throws GeneralSecurityException {
	if (padding < 1 || padding > 8 || (data.length - offset) % 8 != 0)
	    throw new GeneralSecurityException("body not padded to 8 bytes");
	byte[] out = data.clone();
	out[out.length - 1] = (byte) padding;
	Cipher cipher = Cipher.getInstance(CIPHER);
	cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
	cipher.doFinal(out, offset, out.length - offset, out, offset);
	return out;
    }

    /** The body encrypt was given, without its padding. A wrong key fails the padding check. */
    public static byte[] decrypt(byte[] key, byte[] data) throws GeneralSecurityException {
	Cipher cipher = Cipher.getInstance(CIPHER);
	cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
	byte[] plain = cipher.doFinal(data);
	int padding = plain.length == 0 ? 0 : plain[plain.length - 1];
	if (padding < 1 || padding > 8)
	    throw new GeneralSecurityException("bad padding");
	for (int i = plain.length - padding; i < plain.length - 1; i++) {
	    if (plain[i] != 0)
		throw new GeneralSecurityException("bad padding");
	}
	return Arrays.copyOf(plain, plain.length - padding);
    }
}
