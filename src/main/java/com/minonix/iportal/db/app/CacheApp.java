/*
 * Stores server-listed apps in their own table, separate from t_m_microapp, adding category
 * membership, listing and bar flags to the inherited MicroApp columns.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An app of the app centre as the server lists it (t_m_cacheapp); it carries every MicroApp
 * field plus its categories. Passed to WebAppActivity as the extra "app".
 */
@DatabaseTable(tableName = "t_m_cacheapp")
public class CacheApp extends MicroApp {

    /**
     * Serializable comes from MicroApp; the fixed id keeps a serialized CacheApp readable while
     * its fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    // category ids wrapped in commas: ",3,7,"
    @DatabaseField
    private String categoryIds;
    // 1 = listed in the app centre
    @DatabaseField
    private int canEnter;
    // 1 = web style bar with a close button
    @DatabaseField
    private int closeBar;
    @DatabaseField
    private boolean test;

    /**
     * Because each id is wrapped in commas, a search for ",3," matches category 3 but not 13 or
     * 33.
     */
    public String getCategoryIds() {
        return categoryIds;
    }

    public void setCategoryIds(String categoryIds) {
        this.categoryIds = categoryIds;
    }

    public int getCanEnter() {
        return canEnter;
    }

    public void setCanEnter(int canEnter) {
        this.canEnter = canEnter;
    }

    public int getCloseBar() {
        return closeBar;
    }

    public void setCloseBar(int closeBar) {
        this.closeBar = closeBar;
    }

    public boolean isTest() {
        return test;
    }

    public void setTest(boolean test) {
        this.test = test;
    }
}
