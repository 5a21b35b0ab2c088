package com.taldelor.api360.model;

/**
 * A message whose content is sent as raw bytes.
 */
public class RichMessage extends Message2 {
    private byte[] content;

    public RichMessage(String id, long date, ChatTarget target, UserTarget sender) {
        super(id, date, target, sender);
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
