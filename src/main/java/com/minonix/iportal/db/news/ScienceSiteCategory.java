/*
 * An ORMLite row of t_m_science_sitecategory keyed by a categoryId the caller assigns, holding a
 * name and, in memory only, the site's list of ScienceRssOption columns.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * A site of the science news with its columns (filled by the screen, not stored).
 */
@DatabaseTable(tableName = "t_m_science_sitecategory")
public class ScienceSiteCategory {

    // the site id
    @DatabaseField(id = true)
    private long categoryId;
    @DatabaseField
    private String name;

    /**
     * Has no DatabaseField annotation, so ORMLite never reads or writes it; a site loaded from the
     * table has null here until setChildrenColumns is called.
     */
    private List<ScienceRssOption> childrenColumns;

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

    public List<ScienceRssOption> getChildrenColumns() {
        return childrenColumns;
    }

    public void setChildrenColumns(List<ScienceRssOption> childrenColumns) {
        this.childrenColumns = childrenColumns;
    }
}
