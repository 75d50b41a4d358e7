/*
 * Stand-in for loopj's ResponseHandlerInterface (see RequestParams): what AsyncHttpClient hands
 * a finished exchange to. Callbacks run on the main looper.
 */
package com.loopj.android.http;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.InputStream;

/**
 * loopj's interface differs: sendResponseMessage takes an HttpResponse, and the other senders end
 * in Message.
 */
public interface ResponseHandlerInterface {
    /** Runs on the worker thread: reads the body; the handler posts its callbacks. */
    void sendResponse(int statusCode, Header[] headers, InputStream body, long length) throws IOException;

    void sendFailure(int statusCode, Header[] headers, byte[] body, Throwable error);

    void sendStart();

    void sendFinish();

    void sendProgress(long written, long total);

    void setCancelled();
}
