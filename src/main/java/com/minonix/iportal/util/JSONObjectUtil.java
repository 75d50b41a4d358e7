/*
 * Copies a portal app record into a CacheApp one field at a time: analysisCacheApp fills a fresh
 * entity, and setApp can refresh one already loaded because only keys present in the record are
 * written. Numbers, strings and booleans go through JSONObject's typed getters. A present key
 * whose value cannot be converted throws JSONException and ends the copy part-way, with the
 * earlier fields already set. The two settings fields are stored as JSON text rather than parsed
 * into the entity.
 */
package com.minonix.iportal.util;

import com.minonix.iportal.db.app.CacheApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the portal's app records (app lists, app details) into CacheApp. Keys are the entity's
 * field names; testVersion and appSetting may come as objects and are kept as JSON text.
 */
public class JSONObjectUtil {

    public static CacheApp analysisCacheApp(JSONObject obj) throws JSONException {
        CacheApp app = new CacheApp();
        setApp(obj, app);
        return app;
    }

    /** Puts the record's values into the app; keys the record lacks leave the app's value. */
    public static void setApp(JSONObject obj, CacheApp app) throws JSONException {
        if (obj.has("appId")) {
            app.setAppId(obj.getLong("appId"));
        }
        if (obj.has("orginAppId")) {
            app.setOrginAppId(obj.getLong("orginAppId"));
        }
        if (obj.has("appName")) {
            app.setAppName(obj.getString("appName"));
        }
        if (obj.has("iconUrl")) {
            app.setIconUrl(obj.getString("iconUrl"));
        }
        if (obj.has("type")) {
            app.setType(obj.getInt("type"));
        }
        if (obj.has("authType")) {
            app.setAuthType(obj.getInt("authType"));
        }
        if (obj.has("installUrl")) {
            app.setInstallUrl(obj.getString("installUrl"));
        }
        if (obj.has("packageName")) {
            app.setPackageName(obj.getString("packageName"));
        }
        if (obj.has("jsPermission")) {
            app.setJsPermission(obj.getString("jsPermission"));
        }
        if (obj.has("testVersion")) {
            // Both settings fields go through jsonText, so a JSON null or empty value is stored as
            // an empty object "{}" instead of the text "null".
            app.setTestVersion(jsonText(obj.get("testVersion")));
        }
        if (obj.has("appSetting")) {
            app.setAppSetting(jsonText(obj.get("appSetting")));
        }
        if (obj.has("sort")) {
            app.setSort(obj.getInt("sort"));
        }
        if (obj.has("categoryIds")) {
            app.setCategoryIds(obj.getString("categoryIds"));
        }
        if (obj.has("canEnter")) {
            // the app search replies give it as a boolean (SingleSearchActivity reads it so)
            Object canEnter = obj.get("canEnter");
            // A Boolean becomes 1 for true and 0 for false; any other type goes through getInt,
            // which accepts both 1 and "1" and gives 1.
            app.setCanEnter(canEnter instanceof Boolean ? ((Boolean) canEnter ? 1 : 0) : obj.getInt("canEnter"));
        }
        if (obj.has("closeBar")) {
            app.setCloseBar(obj.getInt("closeBar"));
        }
        if (obj.has("test")) {
            app.setTest(obj.getBoolean("test"));
        }
    }

    // an object as its JSON text; empty or null as "{}"
    private static String jsonText(Object value) {
        // JSONObject.NULL is org.json's marker for a JSON null. A nested object's toString
        // serializes it, so {"a":1} is stored as that text, while a plain string is stored
        // unchanged.
        if (value == null || value == JSONObject.NULL || value.toString().length() == 0) {
            return "{}";
        }
        return value.toString();
    }
}
