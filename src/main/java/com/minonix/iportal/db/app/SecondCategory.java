/*
 * Maps one second-level group row of tbl_SecondCategory, tied to its top-level AppCategory only
 * through the parentId value.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * A second-level group of an app-centre category (parentId). Its apps are filled by the screen.
 */
@DatabaseTable(tableName = "tbl_SecondCategory")
public class SecondCategory {

    /**
     * Supplied by the caller, not generated; saving with an existing id targets that row.
     */
    @DatabaseField(id = true)
    private long secondCategoryId;
    /**
     * Indexed for loading all the groups of one parent category.
     */
    @DatabaseField(index = true)
    private long parentId;
    @DatabaseField
    private String name;
    @DatabaseField
    private int sort;

    /**
     * This is not a column. It is null until a screen sets it, including on every object read from
     * the table.
     */
    private List<CacheApp> childrenApps;

    public long getSecondCategoryId() {
        return secondCategoryId;
    }

    public void setSecondCategoryId(long secondCategoryId) {
        this.secondCategoryId = secondCategoryId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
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
}
