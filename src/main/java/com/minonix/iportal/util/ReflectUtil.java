/*
 * Thin fastjson wrapper that turns JSON text into an instance of a given class and objects back
 * into text, logging parse errors through SeuLogUtil instead of throwing them.
 */
package com.minonix.iportal.util;

import com.alibaba.fastjson.JSON;

/**
 * JSON text to beans and back (fastjson).
 */
public class ReflectUtil {

    /** Null for empty or unreadable text. */
    public static <T> T fromJsonString(String json, Class<T> clazz) {
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            return JSON.parseObject(json, clazz);
        } catch (RuntimeException e) {
            SeuLogUtil.error(e);
            return null;
        }
    }

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }
}
