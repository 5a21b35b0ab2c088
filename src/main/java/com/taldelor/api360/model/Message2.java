package com.taldelor.api360.model;

/**
 * A chat message: its target, its sender, its time, the extra bytes that travel with it and the
 * server's message id. Ids are given as "n" followed by the server's number; the number is kept,
 * and an id that is not one (a new message's "" or a UUID) counts as 0 until the server's id is set.
 */
public abstract class Message2 {
    private long messageId;
    private long date;
    private final ChatTarget target;
    private final UserTarget sender;
    private byte[] extra;
    private Object tag;

    protected Message2(String id, long date, ChatTarget target, UserTarget sender) {
        setMessageId(id);
        this.date = date;
        this.target = target;
        this.sender = sender;
    }

    public final long getMessageId() {
        return messageId;
    }

    public final void setMessageId(String id) {
        String number = id != null && id.startsWith("n") ? id.substring(1) : id;
        try {
            messageId = Long.parseLong(number);
        } catch (NumberFormatException e) {
            messageId = 0;
        }
    }

    public final long getDate() {
        return date;
    }

    public final void setDate(long date) {
        this.date = date;
    }

    public final ChatTarget getTarget() {
        return target;
    }

    public final UserTarget getSender() {
        return sender;
    }

    /** The target's ChatType value, or -1 without a target. */
    public final int getType() {
        return target == null ? -1 : target.getType();
    }

    public final byte[] getExtra() {
        return extra;
    }

    public final void setExtra(byte[] extra) {
        this.extra = extra;
    }

    public final Object getTag() {
        return tag;
    }

    public final void setTag(Object tag) {
        this.tag = tag;
    }
}
