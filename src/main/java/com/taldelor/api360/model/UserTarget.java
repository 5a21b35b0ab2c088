package com.taldelor.api360.model;

/**
 * A user: the user id and the chat account ("id:host:port") that private messages are addressed
 * to. A null account is filled in from the id when the first message is sent.
 */
public class UserTarget implements ChatTarget {
    private final String id;
    private String account;

    public UserTarget(String id, String account) {
        this.id = id;
        this.account = account;
    }

    public String getId() {
        return id;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    @Override
    public int getType() {
        return ChatType.TALDELOR_USER.getValue();
    }

    @Override
    public String toString() {
        return "UserTarget[" + id + "]";
    }
}
