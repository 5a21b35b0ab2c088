package com.taldelor.api360.chat;

import com.taldelor.api360.Callback;
import com.taldelor.api360.net.request.BaseRequest;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads a URL into a file, writing the given header bytes first. The callback gets 0 once the
 * file is written, the HTTP status when the server refuses, and 304 when the transfer fails.
 */
final class SendRequest extends BaseRequest {
    private final String url;
    private final String path;
    private final byte[] header;

    SendRequest(BaseRoomClient client, String appKey, String uid, String url, String path, Callback callback,
            byte[] header) {
        super("Download");
        this.url = url;
        this.path = path;
        this.header = header;
        setCallback(callback);
    }

    @Override
    public String buildUrl(String base) {
        return url;
    }

    @Override
    public boolean parseResponse(InputStream stream, long contentLength) {
        try (OutputStream out = new FileOutputStream(path)) {
            if (header != null)
                out.write(header);
            byte[] buf = new byte[4096];
            int len;
            while ((len = stream.read(buf)) != -1)
                out.write(buf, 0, len);
        } catch (IOException e) {
            e.printStackTrace();
            onFailure(304);
            return false;
        }
        getCallback().onResult(0);
        return true;
    }

    @Override
    public void onFailure(int code) {
        super.onFailure(code);
        getCallback().onResult(code);
    }
}
