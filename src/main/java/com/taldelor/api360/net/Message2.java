package com.taldelor.api360.net;

/**
 * One unit of the chat protocol: encoded into a frame body for sending, decrypted after it is read
 * from a frame. Packet implements it.
 */
public interface Message2 {
    byte[] encode();

    Message2 decrypt();
}
