/*
 * Wraps one shared AsyncHttpClient behind a lazily created singleton. Every get or post goes
 * through send. send first refreshes the User-Agent header from the stored web view value. For
 * params marked as needing login, it also wraps the caller's handler in ReLoginHandler. Cookies go
 * through a process-wide java.net CookieHandler, installed by the constructor, that reads and
 * writes the web views' CookieManager.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.async.AsyncUtil;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The app's HTTP client. Cookies live in the web views' CookieManager, so the session set by the
 * login is sent on every request and shared with the web pages. A request whose params need the
 * login and that is answered 401 logs in again (LoginService.checkAuth) and is sent once more.
 */
public class SeuHttpClient {

    /**
     * Persistent sys pref key under which applyUserAgent reads the web view's user agent string.
     */
    private static final String USER_AGENT_KEY = "user-agent";
    private static SeuHttpClient client;

    /**
     * One client serves the whole app, so a default header added by applyUserAgent applies to
     * every later request.
     */
    private final AsyncHttpClient http = new AsyncHttpClient();
    /**
     * Holds the last value put into the User-Agent header. It starts empty, so the first non-empty
     * stored value is always applied.
     */
    private String userAgent = "";

    public static synchronized SeuHttpClient getClient() {
        if (client == null) {
            client = new SeuHttpClient();
        }
        return client;
    }

    private SeuHttpClient() {
        // The handler is installed only when the default is not already one of these, so creating
        // the client never replaces an equal handler. The default is process-wide.
        if (!(CookieHandler.getDefault() instanceof WebViewCookieHandler)) {
            CookieHandler.setDefault(new WebViewCookieHandler());
        }
    }

    public RequestHandle post(String url, RequestParams params, ResponseHandlerInterface handler) {
        return send(false, url, params, handler);
    }

    public RequestHandle post(Context context, String url, RequestParams params, ResponseHandlerInterface handler) {
        return send(false, url, params, handler);
    }

    public RequestHandle get(String url, RequestParams params, ResponseHandlerInterface handler) {
        return send(true, url, params, handler);
    }

    public void cancel(RequestHandle handle) {
        if (handle != null) {
            handle.cancel(true);
        }
    }

    private RequestHandle send(boolean get, String url, RequestParams params, ResponseHandlerInterface handler) {
        // Runs before each request, so a user agent stored after the client was created is picked
        // up by the next call.
        applyUserAgent();
        // Requests not marked as needing login keep the caller's handler unchanged, so a 401
        // reaches the caller directly.
        if (params != null && params.isNeedLogin()) {
            handler = new ReLoginHandler(get, url, params, handler);
        }
        return get ? http.get(url, params, handler) : http.post(url, params, handler);
    }

    /** The web view's user agent, once WelcomeActivity has stored it. */
    private synchronized void applyUserAgent() {
        Context context = SeuMobileUtil.getContext();
        if (context == null) {
            return;
        }
        String ua = PreferenceUtil.getInstance(context).queryPersistSysString(USER_AGENT_KEY);
        // An empty stored value leaves the header as it is, and an unchanged value skips re-adding
        // it; addHeader runs only when the value differs.
        if (ua.length() > 0 && !ua.equals(userAgent)) {
            userAgent = ua;
            http.addHeader("User-Agent", ua);
        }
    }

    /**
     * Hands a request's callbacks on; a 401 makes it log in again and resend the request once,
     * the caller seeing one start, the resent request's answer and one finish.
     */
    private class ReLoginHandler implements ResponseHandlerInterface {
        private final boolean get;
        private final String url;
        private final RequestParams params;
        private final ResponseHandlerInterface target;
        /**
         * Set on the first 401, so a second 401 from the resent request never starts another
         * login. It also hides the resent request's start.
         */
        private volatile boolean resent;
        /**
         * Swallows exactly one finish: the one the library sends for the failed first request
         * after sendFailure has started the new login.
         */
        private volatile boolean skipFinish;
        /**
         * Set by setCancelled. A cancelled request gets its 401 passed through instead of logging
         * in again.
         */
        private volatile boolean cancelled;

        ReLoginHandler(boolean get, String url, RequestParams params, ResponseHandlerInterface target) {
            this.get = get;
            this.url = url;
            this.params = params;
            this.target = target;
        }

        @Override
        public void sendResponse(int statusCode, Header[] headers, InputStream body, long length) throws IOException {
            target.sendResponse(statusCode, headers, body, length);
        }

        @Override
        public void sendFailure(final int statusCode, final Header[] headers, final byte[] body, final Throwable error) {
            // Only the first 401 of a live request triggers a new login. Any other status, a
            // repeat or a cancelled request is passed straight on.
            if (statusCode != 401 || resent || cancelled) {
                target.sendFailure(statusCode, headers, body, error);
                return;
            }
            resent = true;
            skipFinish = true;
            // checkAuth runs on the main thread. The resend reuses this wrapper, so the new
            // request's callbacks come back through the same flags.
            AsyncUtil.runOnMainThread(() -> LoginService.getInstance().checkAuth(new LoginService.LoginCallback() {
                @Override
                public void onSuccess(User user) {
                    if (get) {
                        http.get(url, params, ReLoginHandler.this);
                    } else {
                        http.post(url, params, ReLoginHandler.this);
                    }
                }

                @Override
                public void onFailure(String reason) {
                    SeuLogUtil.error("SeuHttpClient", "login again failed: " + reason);
                    target.sendFailure(statusCode, headers, body, error);
                    // Finish is sent by hand here because the first request's finish was swallowed
                    // and no second request runs. Example: a 401 followed by a failed login gives
                    // the caller start, failure, finish.
                    target.sendFinish();
                }
            }));
        }

        @Override
        public void sendStart() {
            // Trace of a successful login: the first start passes and the 401 sets resent. The
            // resent request's start is hidden, while its answer and finish pass, so the caller
            // sees one start and one finish.
            if (!resent) {
                target.sendStart();
            }
        }

        @Override
        public void sendFinish() {
            // The flag is reset after one use so the resent request's finish reaches the caller.
            if (skipFinish) {
                skipFinish = false;
                return;
            }
            target.sendFinish();
        }

        @Override
        public void sendProgress(long written, long total) {
            target.sendProgress(written, total);
        }

        @Override
        public void setCancelled() {
            cancelled = true;
            target.setCancelled();
        }
    }

    /** java.net cookies kept in the web views' CookieManager. */
    private static class WebViewCookieHandler extends CookieHandler {

        @Override
        public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
            // Returns an empty map rather than a Cookie header with no value when the manager has
            // nothing for this address.
            String cookie = CookieManager.getInstance().getCookie(uri.toString());
            if (cookie == null || cookie.length() == 0) {
                return Collections.emptyMap();
            }
            return Collections.singletonMap("Cookie", Collections.singletonList(cookie));
        }

        @Override
        public void put(URI uri, Map<String, List<String>> responseHeaders) {
            CookieManager manager = CookieManager.getInstance();
            boolean changed = false;
            for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
                String name = header.getKey();
                // Header names are matched case-insensitively, and each value is stored separately
                // under the full request URI.
                if (name != null && (name.equalsIgnoreCase("Set-Cookie") || name.equalsIgnoreCase("Set-Cookie2"))) {
                    for (String value : header.getValue()) {
                        manager.setCookie(uri.toString(), value);
                        changed = true;
                    }
                }
            }
            // flush writes the cookies to storage. It exists from Lollipop on and is skipped when
            // the response carried no cookie header.
            if (changed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                manager.flush();
            }
        }
    }
}
