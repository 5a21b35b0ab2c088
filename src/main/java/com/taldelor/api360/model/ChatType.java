package com.taldelor.api360.model;

/**
 * Kind of chat, by the value the offline list sends as Type: 0 user, 1 room, 2 group.
 */
public enum ChatType {
    TALDELOR_USER(0), TALDELOR_ROOM(1), TALDELOR_GROUP(2);

    private final int value;

    ChatType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** Null for a value no type has. */
    public static ChatType fromValue(int value) {
        for (ChatType type : values()) {
            if (type.value == value)
                return type;
        }
        return null;
    }
}
