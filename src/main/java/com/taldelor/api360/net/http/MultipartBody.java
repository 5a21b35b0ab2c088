/*
 * Builds a multipart/form-data body from file parts. Parts are added in order, getContentType
 * gives the header value that names the boundary, and writeTo writes each part followed by the
 * closing delimiter.
 */
package com.taldelor.api360.net.http;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A multipart/form-data body made of file parts. */
public final class MultipartBody {
    /**
     * A random UUID without hyphens, so each body gets its own boundary; getContentType and
     * writeTo must come from the same instance.
     */
    private final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    private final List<FileParam> parts = new ArrayList<FileParam>();

    public void addPart(FileParam part) {
        parts.add(part);
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public void writeTo(OutputStream out) throws IOException {
        for (FileParam part : parts) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.getName()
                    + "\"; filename=\"" + part.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(part.getData());
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing delimiter ends with "--"; with no parts, only this line is written.
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }
}
