/*
 * Stand-in for loopj's AsyncHttpClient (see RequestParams): real HTTP with HttpURLConnection on a
 * worker pool; form posts, multipart uploads when files are given, callbacks on the main looper.
 * Cookies go through java.net.CookieHandler.getDefault(), as HttpURLConnection does.
 */
package com.loopj.android.http;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncHttpClient {
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Twenty seconds for both connect and read in this stub, unlike loopj, whose default is ten
     * seconds.
     */
    private int timeout = 20000;

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void removeHeader(String name) {
        headers.remove(name);
    }

    public void setTimeout(int millis) {
        timeout = millis;
    }

    public RequestHandle get(String url, RequestParams params, ResponseHandlerInterface handler) {
        String query = params == null ? "" : params.toString();
        if (query.length() > 0) {
            url = url + (url.contains("?") ? "&" : "?") + query;
        }
        return send("GET", url, null, handler);
    }

    public RequestHandle get(String url, ResponseHandlerInterface handler) {
        return get(url, null, handler);
    }

    public RequestHandle post(String url, RequestParams params, ResponseHandlerInterface handler) {
        return send("POST", url, params == null ? new RequestParams() : params, handler);
    }

    private RequestHandle send(final String method, final String url, final RequestParams params, final ResponseHandlerInterface handler) {
        return new RequestHandle(pool.submit(() -> run(method, url, params, handler)), handler);
    }

    private void run(String method, String url, RequestParams params, ResponseHandlerInterface handler) {
        handler.sendStart();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            if (params != null) {
                conn.setDoOutput(true);
                if (params.files.isEmpty()) {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(params.toString().getBytes(StandardCharsets.UTF_8));
                    }
                } else {
                    writeMultipart(conn, params, handler);
                }
            }
            int status = conn.getResponseCode();
            Header[] responseHeaders = headersOf(conn);
            if (status >= 300) {
                InputStream err = conn.getErrorStream();
                byte[] body = err == null ? null : AsyncHttpResponseHandler.readAll(err);
                handler.sendFailure(status, responseHeaders, body, new IOException("HTTP " + status));
            } else {
                try (InputStream in = conn.getInputStream()) {
                    handler.sendResponse(status, responseHeaders, in, conn.getContentLengthLong());
                }
            }
        } catch (IOException e) {
            handler.sendFailure(0, null, null, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            handler.sendFinish();
        }
    }

    private static Header[] headersOf(HttpURLConnection conn) {
        List<Header> list = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
            if (e.getKey() == null) {
                continue;
            }
            for (String v : e.getValue()) {
                list.add(new BasicHeader(e.getKey(), v));
            }
        }
        return list.toArray(new Header[0]);
    }

    private static void writeMultipart(HttpURLConnection conn, RequestParams params, ResponseHandlerInterface handler) throws IOException {
        String boundary = "----iportal" + System.nanoTime();
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        long total = 0;
        for (RequestParams.FileWrapper f : params.files.values()) {
            total += f.file == null ? 0 : f.file.length();
        }
        try (DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
            for (String[] field : params.getFields()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(field[1].getBytes(StandardCharsets.UTF_8));
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            long written = 0;
            for (Map.Entry<String, RequestParams.FileWrapper> e : params.files.entrySet()) {
                RequestParams.FileWrapper f = e.getValue();
                String type = f.contentType == null ? "application/octet-stream" : f.contentType;
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\""
                        + (f.name != null ? f.name : f.file.getName()) + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                try (InputStream in = f.stream != null ? f.stream : new FileInputStream(f.file)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        written += n;
                        handler.sendProgress(written, total);
                    }
                }
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}
