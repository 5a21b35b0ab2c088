package com.taldelor.api360.net.protocol;

/**
 * Whether a packet body travels in the clear or encrypted with the session key. The ordinal is
 * the value in the frame header.
 */
public enum CryptMode {
    UNECRYPT, ENCRYPT
}
