package com.taldelor.qihoo.model;

/**
 * Send state of a message: LOADING until the server answers, then SUCCESS or DISCONNETED.
 */
public enum MessageStatus {
	LOADING, SUCCESS, DISCONNETED
}
