package com.taldelor.api360.net.http;

/** One file part of a multipart body: the field name and the file's bytes. */
public final class FileParam {
    private final String name;
    private final byte[] data;

    public FileParam(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public byte[] getData() {
        return data;
    }
}
