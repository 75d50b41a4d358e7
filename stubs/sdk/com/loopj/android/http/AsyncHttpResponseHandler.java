/*
 * Stand-in for loopj's AsyncHttpResponseHandler (see RequestParams): reads the body on the worker
 * and calls onSuccess / onFailure, onStart, onFinish, onProgress and onCancel on the main looper.
 */
package com.loopj.android.http;

import android.os.Handler;
import android.os.Looper;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class AsyncHttpResponseHandler implements ResponseHandlerInterface {
    /**
     * Callbacks always go to the main looper in this stub, unlike loopj, which posts them to the
     * looper of the thread that made the handler and runs them on the worker when that thread has
     * none.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    public void onStart() {
    }

    public void onFinish() {
    }

    public void onProgress(long bytesWritten, long totalSize) {
    }

    public void onCancel() {
    }

    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

    protected void post(Runnable r) {
        MAIN.post(r);
    }

    protected static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public void sendResponse(final int statusCode, final Header[] headers, InputStream body, long length) throws IOException {
        final byte[] bytes = readAll(body);
        post(() -> {
            if (!cancelled) {
                onSuccess(statusCode, headers, bytes);
            }
        });
    }

    @Override
    public void sendFailure(final int statusCode, final Header[] headers, final byte[] body, final Throwable error) {
        post(() -> {
            if (!cancelled) {
                onFailure(statusCode, headers, body, error);
            }
        });
    }

    @Override
    public void sendStart() {
        post(this::onStart);
    }

    @Override
    public void sendFinish() {
        post(() -> {
            if (cancelled) {
                onCancel();
            }
            onFinish();
        });
    }

    @Override
    public void sendProgress(final long written, final long total) {
        post(() -> onProgress(written, total));
    }

    @Override
    public void setCancelled() {
        cancelled = true;
    }
}
