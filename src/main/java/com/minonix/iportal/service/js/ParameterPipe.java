/*
 * Holds objects in one static map under random keys until they are taken.
 */
package com.minonix.iportal.service.js;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands objects that cannot travel in an Intent (callbacks) to the screen being started: the
 * starter puts one and passes the key as an extra, the screen takes it once.
 */
public class ParameterPipe {
    private static final Map<String, Object> params = new ConcurrentHashMap<>();

    public static String putParam(Object param) {
        // A random UUID per put keeps the keys of screens started close together from clashing.
        String key = UUID.randomUUID().toString();
        params.put(key, param);
        return key;
    }

    public static Object takeParam(String key) {
        // remove makes each object takeable only once, so a second take gives null. The null check
        // is needed because ConcurrentHashMap rejects null keys.
        return key == null ? null : params.remove(key);
    }
}
