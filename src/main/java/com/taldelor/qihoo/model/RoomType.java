package com.taldelor.qihoo.model;

/**
 * Kind of chat room. The game API receives the ordinal as "type": 0 world, 1 common, 2 office.
 */
public enum RoomType {
	WORLD, COMMON, OFFICE
}
