/*
 * Wraps a Room for use as a packet attachment; hashCode and equals defer to the room, so a null
 * room makes hashCode throw.
 */
package com.taldelor.api360.chat;

import com.taldelor.api360.model.Room;

public final class RoomHolder  {
	public Room room;

	@Override
	public int hashCode() {
		return this.room.hashCode();
	}

	@Override
	public boolean equals(Object paramObject) {
		return paramObject instanceof RoomHolder && this.room.equals(((RoomHolder) paramObject).room);
	}
}
