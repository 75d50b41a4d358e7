/*
 * Parses a card address once, in the constructor: the trimmed text before the first "?" becomes
 * the name, and each "&"-separated pair after it becomes an entry of an ordered map that the
 * getters hand back as built. A null address reads as an empty one.
 */
package com.minonix.iportal.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The screen a native app's card address names ("com.x.MainActivity?a=1&b=2"): the class name
 * and the parameters after "?".
 */
public class IntentPath {

    private final String name;
    private final Map<String, String> params = new LinkedHashMap<>();

    public IntentPath(String path) {
        String p = path == null ? "" : path.trim();
        int q = p.indexOf('?');
        name = q < 0 ? p : p.substring(0, q);
        if (q >= 0) {
            for (String pair : p.substring(q + 1).split("&")) {
                if (pair.length() == 0) {
                    continue;
                }
                int eq = pair.indexOf('=');
                // A pair with no "=" maps to "", and values are split at the first "=" with no URL
                // decoding; e.g. "X?a&b=1=2" gives a="" and b="1=2".
                params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
