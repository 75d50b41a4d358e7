/*
 * Stand-in for loopj's RequestHandle (see RequestParams): lets a caller cancel a request that
 * AsyncHttpClient runs on a worker thread.
 */
package com.loopj.android.http;

import java.util.concurrent.Future;

public class RequestHandle {
    private final Future<?> future;
    private final ResponseHandlerInterface handler;

    RequestHandle(Future<?> future, ResponseHandlerInterface handler) {
        this.future = future;
        this.handler = handler;
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        handler.setCancelled();
        return future.cancel(mayInterruptIfRunning);
    }

    public boolean isFinished() {
        return future.isDone();
    }

    public boolean isCancelled() {
        return future.isCancelled();
    }
}
