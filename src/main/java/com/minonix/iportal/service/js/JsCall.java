/*
 * Defines the contract every JS service implements, together with the serializable callback and
 * the result object whose JSON text goes back to the page.
 */
package com.minonix.iportal.service.js;

import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Map;

/**
 * One JS service of the page bridge (JsInterface): a page's exec({service, action, callback,
 * params}) reaches call(). The answer goes to the page's callback, or is returned at once.
 */
public interface JsCall {

    /**
     * A null return means the answer goes through callback instead, possibly later from another
     * screen or more than once.
     */
    Result call(WebView webView, String action, Map<String, String> params, Callback callback);

    /** Hands a Result to the page's callback; kept in ParameterPipe while a screen answers. */
    interface Callback extends Serializable {
        void sendResult(Result result);
    }

    /** A service's answer: code 1 success, 0 failure; data null or a JSON object. */
    class Result {
        private final int code;
        private final String msg;
        private final Object data;

        public Result(int code, String msg, Object data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
        }

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }

        public Object getData() {
            return data;
        }

        // a JS object literal: spliced into "javascript:cb(<here>)" and returned by exec
        @Override
        public String toString() {
            // The ordered JSONObject keeps the keys in insertion order: code, msg, data.
            JSONObject jo = new JSONObject(true);
            jo.put("code", code);
            jo.put("msg", msg);
            jo.put("data", data);
            // WriteMapNullValue keeps null fields. For example, Result(0, "x", null) prints
            // {"code":0,"msg":"x","data":null} instead of leaving data out.
            return JSONObject.toJSONString(jo, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue);
        }
    }
}
