/*
 * Holds one category row from the search reply. optString turns a missing name or type into an
 * empty string, so neither getter returns null.
 */
package com.minonix.iportal.search;

import org.json.JSONObject;

/**
 * One category of the new-style search: its name, shown in the list, and the type of results it
 * stands for ("" = all, "article", "contact", "app").
 */
public class NewSearchCategoryInfo {
    private String name;
    private String type;

    public NewSearchCategoryInfo(JSONObject jo) {
        name = jo.optString("name");
        type = jo.optString("type");
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
