/*
 * Stand-in for loopj's FileAsyncHttpResponseHandler (see RequestParams): writes the body to a
 * file, reporting progress, and hands the file on.
 */
package com.loopj.android.http;

import android.content.Context;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
    protected final File file;

    public FileAsyncHttpResponseHandler(File file) {
        this.file = file;
    }

    public FileAsyncHttpResponseHandler(Context context) {
        File f;
        try {
            f = File.createTempFile("temp_", "_handled", context.getCacheDir());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        this.file = f;
    }

    public File getTargetFile() {
        return file;
    }

    public abstract void onSuccess(int statusCode, Header[] headers, File file);

    public abstract void onFailure(int statusCode, Header[] headers, Throwable throwable, File file);

    @Override
    public void sendResponse(final int statusCode, final Header[] headers, InputStream body, long length) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            long done = 0;
            int n;
            while ((n = body.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                sendProgress(done, length);
            }
        }
        post(() -> onSuccess(statusCode, headers, file));
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        onSuccess(statusCode, headers, file);
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        onFailure(statusCode, headers, error, file);
    }
}
