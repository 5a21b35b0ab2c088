package com.taldelor.api360.model;

/**
 * A picture message. The image is uploaded before sending and travels as its URL with the
 * thumbnail; the receiver gets the URL and the thumbnail's bytes as its image.
 */
public class ResourceMessage extends Message2 {
    private String url;
    private byte[] image;
    private byte[] thumbnail;

    public ResourceMessage(String id, long date, ChatTarget target, UserTarget sender) {
        super(id, date, target, sender);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }
}
