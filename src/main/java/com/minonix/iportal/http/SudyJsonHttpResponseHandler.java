/*
 * Routes every failure shape of the async client into the single JSONObject failure callback,
 * which logs the status, the throwable and any error body. The start, finish, progress and cancel
 * overrides only call the base class, so subclasses can override them and still call super safely.
 */
package com.minonix.iportal.http;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.minonix.iportal.util.SeuLogUtil;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The project's JSON reply handler. Callers override the JSONObject callbacks and call super;
 * replies that are not a JSON object on failure reach onFailure(..., JSONObject) with null, so
 * the caller's failure path runs.
 */
public class SudyJsonHttpResponseHandler extends JsonHttpResponseHandler {

    private static final String TAG = "SudyJsonHttp";

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onFinish() {
        super.onFinish();
    }

    @Override
    public void onProgress(long bytesWritten, long totalSize) {
        super.onProgress(bytesWritten, totalSize);
    }

    @Override
    public void onCancel() {
        super.onCancel();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // nothing to do: the base class would only warn that this was not overridden
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        // Appends the error body only when there is one, e.g. a 500 with no JSON body logs just
        // the status and the throwable.
        SeuLogUtil.error(TAG, "request failed, HTTP " + statusCode + ": " + throwable
                + (errorResponse == null ? "" : " " + errorResponse));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        // An array error body is dropped; the cast picks the JSONObject overload and passes null
        // as the body.
        onFailure(statusCode, headers, throwable, (JSONObject) null);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // A plain-text body is dropped the same way, so a subclass that overrides only the
        // JSONObject failure still sees this error.
        onFailure(statusCode, headers, throwable, (JSONObject) null);
    }
}
