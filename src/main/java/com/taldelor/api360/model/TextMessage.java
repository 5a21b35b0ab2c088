/*
 * A plain-text message: the base message's id, date, target and sender, plus text that stays null
 * until setText.
 */
package com.taldelor.api360.model;

public class TextMessage extends Message2 {
    private String text;

    public TextMessage(String id, long date, ChatTarget target, UserTarget sender) {
        super(id, date, target, sender);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
