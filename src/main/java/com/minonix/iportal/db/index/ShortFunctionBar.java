/*
 * Maps one header shortcut to table t_m_short_function through ORMLite. Each row has a display
 * name and icon, a type and link that pick what the shortcut opens, and a sort position. The
 * setters of type and link turn null into "".
 */
package com.minonix.iportal.db.index;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A shortcut of the home page header: type "nativeComponent" opens a screen named by link
 * (scan, pay, signIn, notice, calendar, pending, oa, suggestion, message), other types a URL.
 */
@DatabaseTable(tableName = "t_m_short_function")
public class ShortFunctionBar {

    /**
     * ORMLite assigns this when the row is created, so it is 0 on a new object and there is no
     * setter.
     */
    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String icon;
    // never null: callers compare with equals
    @DatabaseField
    private String type = "";
    @DatabaseField
    private String link = "";
    @DatabaseField
    private int sort;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getType() {
        return type;
    }

    /**
     * Example: setType(null) stores "", so "nativeComponent".equals(getType()) and
     * getType().equals(...) both return false instead of failing.
     */
    public void setType(String type) {
        this.type = type == null ? "" : type;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link == null ? "" : link;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
