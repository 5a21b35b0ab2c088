package com.taldelor.api360.net.request;

import com.taldelor.api360.Callback;
import com.taldelor.api360.net.ResultFuture;
import com.taldelor.api360.net.http.MultipartBody;
import com.taldelor.api360.net.http.RequestType;
import com.taldelor.api360.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * An HTTP request that RequestFactory runs: its URL is the HTTP base plus the request's name,
 * parseResponse reads a 200 answer, and onFailure is told the status or 304 when none came.
 */
public abstract class BaseRequest extends ApiParams {
    private Callback callback;
    private ResultFuture future;
    private MultipartBody multipartBody;

    public BaseRequest(String name) {
        super(name);
        setType(RequestType.GET);
    }

    public String buildUrl(String base) {
        return base + getName();
    }

    public final Callback getCallback() {
        return callback;
    }

    public final void setCallback(Callback callback) {
        this.callback = callback;
    }

    public final ResultFuture getFuture() {
        return future;
    }

    public final void setFuture(ResultFuture future) {
        this.future = future;
    }

    public final MultipartBody getMultipartBody() {
        return multipartBody;
    }

    protected final void setMultipartBody(MultipartBody body) {
        this.multipartBody = body;
        setType(RequestType.POST);
    }

    public void onStart() {
        Logger.debug("", "request " + getName() + " " + this);
    }

    public void onFailure(int code) {
        Logger.error("", "request " + getName() + " failed: " + code);
    }

    /** Reads the answer; true when the request did its work. */
    public abstract boolean parseResponse(InputStream stream, long contentLength);

    /** The answer's bytes, un-gzipped when they are gzip data. */
    protected final byte[] unpack(byte[] data) throws IOException {
        if (data.length < 2 || (data[0] & 0xFF) != 0x1F || (data[1] & 0xFF) != 0x8B)
            return data;
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1)
                out.write(buf, 0, len);
            return out.toByteArray();
        }
    }
}
