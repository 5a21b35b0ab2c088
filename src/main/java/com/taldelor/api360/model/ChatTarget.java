package com.taldelor.api360.model;

/**
 * Where a message goes: a room or a user. getType gives the ChatType value.
 */
public interface ChatTarget {
    int getType();
}
