/*
 * Stand-in for loopj's JsonHttpResponseHandler (see RequestParams): parses the body as a JSON
 * object or array and calls the matching onSuccess / onFailure.
 */
package com.loopj.android.http;

import android.util.Log;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.nio.charset.StandardCharsets;

public class JsonHttpResponseHandler extends AsyncHttpResponseHandler {
    private static final String TAG = "JsonHttpRH";

    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        Log.w(TAG, "onSuccess(int, Header[], JSONObject) was not overriden, but callback was received");
    }

    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        Log.w(TAG, "onSuccess(int, Header[], JSONArray) was not overriden, but callback was received");
    }

    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        Log.w(TAG, "onSuccess(int, Header[], String) was not overriden, but callback was received");
    }

    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        Log.w(TAG, "onFailure(int, Header[], Throwable, JSONObject) was not overriden, but callback was received", throwable);
    }

    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        Log.w(TAG, "onFailure(int, Header[], Throwable, JSONArray) was not overriden, but callback was received", throwable);
    }

    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.w(TAG, "onFailure(int, Header[], String, Throwable) was not overriden, but callback was received", throwable);
    }

    private static Object parse(byte[] body) throws JSONException {
        if (body == null) {
            return null;
        }
        // A leading byte-order mark is not stripped in this stub, unlike loopj, which drops it
        // before parsing, so such a body ends up handed on as text.
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{") || text.startsWith("[")) {
            return new JSONTokener(text).nextValue();
        }
        return text;
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        Object value;
        try {
            value = parse(responseBody);
        } catch (JSONException e) {
            onFailure(statusCode, headers, e, (JSONObject) null);
            return;
        }
        if (value instanceof JSONObject) {
            onSuccess(statusCode, headers, (JSONObject) value);
        } else if (value instanceof JSONArray) {
            onSuccess(statusCode, headers, (JSONArray) value);
        } else if (value instanceof String) {
            onFailure(statusCode, headers, (String) value, new JSONException("Response cannot be parsed as JSON data"));
        } else {
            onSuccess(statusCode, headers, (JSONObject) null);
        }
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        Object value = null;
        try {
            value = parse(responseBody);
        } catch (JSONException ignored) {
            // the body is not JSON: handed on below as text
        }
        if (value instanceof JSONArray) {
            onFailure(statusCode, headers, error, (JSONArray) value);
        } else if (value instanceof String) {
            onFailure(statusCode, headers, (String) value, error);
        } else {
            onFailure(statusCode, headers, error, (JSONObject) value);
        }
    }
}
