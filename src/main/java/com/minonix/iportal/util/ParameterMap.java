/*
 * Collects query parameters in insertion order and renders them as an encoded query string. Null
 * values become "", and putting a name again replaces its value in its original position.
 */
package com.minonix.iportal.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of an address, in the order they were put; toString() gives the query string
 * ("a=1&b=2", values URL-encoded).
 */
public class ParameterMap {

    private final Map<String, String> params = new LinkedHashMap<>();

    public void putParameter(String name, String value) {
        params.put(name, value == null ? "" : value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Names and values are form-encoded as UTF-8: a space becomes "+" and "&" becomes
            // "%26", so a="x y" renders as "a=x+y".
            sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available in Java, so this fallback is not expected to run.
            return s;
        }
    }
}
