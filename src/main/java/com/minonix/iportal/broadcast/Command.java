/*
 * Holds a method name and its parameter map and serializes them into the JSON text of one command.
 */
package com.minonix.iportal.broadcast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A command to the chat server (e.g. "setMessageRead" with {"messageId"}), sent by
 * XMPPManager.sendCommand as {"method":..,"params":{..}}.
 */
public class Command {

    private String method;
    private Map<String, Object> params = new HashMap<>();

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public String toJson() {
        JSONObject obj = new JSONObject(true);
        obj.put("method", method);
        // JSONObject(true) keeps insertion order, so "method" is always written before "params". A
        // null params map is written as {} rather than null, so the receiver always gets an
        // object.
        obj.put("params", params == null ? new JSONObject() : params);
        return JSON.toJSONString(obj);
    }
}
