package com.taldelor.api360.model;

import java.io.ByteArrayOutputStream;

/**
 * A voice message. The sender fills the recorded AMR frames and the local file; the voice is
 * uploaded before sending and travels as its URL with the duration in milliseconds.
 */
public class MediaMessage extends Message2 {
    private long duration;
    private String url;
    private String localPath;
    private ByteArrayOutputStream voiceStream;

    public MediaMessage(String id, long date, ChatTarget target, UserTarget sender) {
        super(id, date, target, sender);
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public ByteArrayOutputStream getVoiceStream() {
        return voiceStream;
    }

    public void setVoiceStream(ByteArrayOutputStream voiceStream) {
        this.voiceStream = voiceStream;
    }
}
