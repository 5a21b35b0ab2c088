package com.taldelor.qihoo.model;

/**
 * Where an ad may show: in this game only, or in every game. The game API sends the ordinal as
 * "scope".
 */
public enum AdScope {
	GAME, PUBLIC;

	/** Null for a value that is no scope. */
	public static AdScope fromValue(int value) {
		return value >= 0 && value < values().length ? values()[value] : null;
	}
}
