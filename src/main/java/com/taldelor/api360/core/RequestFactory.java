/*
 * Each client's RequestFactory owns a pool of background threads. submit wraps a BaseRequest in a
 * ResultFuture that runs on the pool and holds run's boolean result, and execute puts plain tasks
 * on the same pool. run drives a request through onStart, headers, URL building and an optional
 * POST body, then through parseResponse or onFailure.
 */
package com.taldelor.api360.core;

import com.taldelor.api360.net.ResultFuture;
import com.taldelor.api360.net.http.MultipartBody;
import com.taldelor.api360.net.http.RequestParam;
import com.taldelor.api360.net.http.RequestType;
import com.taldelor.api360.net.request.BaseRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a client's HTTP requests in the background. A request goes to the HTTP base from the
 * settings plus its name, with its parameters as the query; enabled requests carry the app key
 * and user as headers. A 200 answer goes to parseResponse, whose result completes the future;
 * another status, or no answer (304), goes to onFailure.
 */
public final class RequestFactory {
    /**
     * Daemon threads cannot keep the JVM alive on their own. The cached pool starts a thread when
     * none is idle and reuses idle ones.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "taldelor-request");
        thread.setDaemon(true);
        return thread;
    });
    private final String base;
    private final String appKey;
    private final String uid;

    public RequestFactory(AppContext appContext, String appKey, String uid) {
        // Read once per factory; if the settings have no "http" entry, buildUrl receives null.
        this.base = appContext.getConfig().getProperty("http");
        this.appKey = appKey;
        this.uid = uid;
    }

    public ResultFuture submit(final BaseRequest request) {
        // The one-element array lets the lambda reach the future it is passed to; the lambda reads
        // future[0] only when the pool runs it, after the assignment.
        final ResultFuture[] future = new ResultFuture[1];
        future[0] = new ResultFuture(() -> future[0].setResult(run(request)));
        executor.execute(future[0]);
        return future[0];
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * Returns parseResponse's result for a 200 answer and false otherwise, by which time onFailure
     * has had the status or 304.
     */
    private boolean run(BaseRequest request) {
        request.onStart();
        // Added before getHeaders is read below, so only enabled requests send the AppKey and UID
        // headers.
        if (request.isEnabled()) {
            request.addHeader("AppKey", appKey);
            request.addHeader("UID", uid);
        }
        HttpURLConnection connection = null;
        try {
            StringBuilder url = new StringBuilder(request.buildUrl(base));
            char separator = url.indexOf("?") < 0 ? '?' : '&';
            for (RequestParam param : request.getParams()) {
                url.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                separator = '&';
            }
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            for (RequestParam header : request.getHeaders())
                connection.setRequestProperty(header.getKey(), header.getValue());
            if (request.getType() == RequestType.POST) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                MultipartBody multipart = request.getMultipartBody();
                // A multipart body sets its own Content-Type; otherwise any raw body bytes are
                // sent with no Content-Type set here.
                if (multipart != null)
                    connection.setRequestProperty("Content-Type", multipart.getContentType());
                try (OutputStream out = connection.getOutputStream()) {
                    if (multipart != null)
                        multipart.writeTo(out);
                    else if (request.getBody() != null)
                        out.write(request.getBody());
                }
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                request.onFailure(status);
                return false;
            }
            return request.parseResponse(connection.getInputStream(), connection.getContentLengthLong());
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException that gets here, from connecting, writing the body or reading the
            // answer, is reported as code 304.
            request.onFailure(304);
            return false;
        } finally {
            // Because this sits in finally, disconnect runs only after parseResponse has finished
            // reading the stream.
            if (connection != null)
                connection.disconnect();
        }
    }
}
