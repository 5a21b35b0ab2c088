package com.taldelor.api360.net.types;

/**
 * The client platform a login announces. The ordinal is sent in LoginReq.
 */
public enum LoginMode {
    ANDROID
}
