/*
 * Holds one category row of tbl_AppCategory; the id, name and sort order are columns, and the two
 * lists exist only in memory.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * A category of the app centre; id -1 is "collected apps". Its apps and second-level groups are
 * filled by the screens, not stored.
 */
@DatabaseTable(tableName = "tbl_AppCategory")
public class AppCategory {

    /**
     * With id = true, the id comes from the caller and not the database, and saving another object
     * with the same id targets the same row.
     */
    @DatabaseField(id = true)
    private long categoryId;
    @DatabaseField
    private String name;
    /**
     * Display order among categories; nothing in this class sorts by it.
     */
    @DatabaseField
    private int sort;

    /**
     * Null until set, including on every category read from the table.
     */
    private List<CacheApp> childrenApps;
    private List<SecondCategory> secondApps;

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public List<CacheApp> getChildrenApps() {
        return childrenApps;
    }

    public void setChildrenApps(List<CacheApp> childrenApps) {
        this.childrenApps = childrenApps;
    }

    public List<SecondCategory> getSecondApps() {
        return secondApps;
    }

    public void setSecondApps(List<SecondCategory> secondApps) {
        this.secondApps = secondApps;
    }
}
