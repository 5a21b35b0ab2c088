package com.taldelor.api360.model;

/**
 * A chat room, known by its id. Two rooms with the same id are equal.
 */
public class Room implements ChatTarget {
    private final long id;

    public Room(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public int getType() {
        return ChatType.TALDELOR_ROOM.getValue();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Room && ((Room) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return "Room[" + id + "]";
    }
}
