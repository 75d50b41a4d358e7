/*
 * Maps one row of t_m_department with ORMLite: a directory node with its name, its parent's id and
 * its path of ids, plus a picker flag that is not a database column. Values are only stored and
 * returned.
 */
package com.minonix.iportal.db.contact;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A department of the contact directory; path holds the ids from the root, "/1/5/12/".
 * Its users are linked through t_m_dept_user (userId, deptId). id -1 means "as myself" when
 * chosen as a group-message role.
 */
@DatabaseTable(tableName = "t_m_department")
public class Department {

    @DatabaseField(id = true)
    private long id;
    @DatabaseField
    private String name;
    @DatabaseField
    private long parentId;
    /**
     * With delimiters at both ends, a prefix such as "/1/5/" cannot match "/1/50/". Nothing here
     * keeps path in step with parentId.
     */
    @DatabaseField
    private String path;

    // chosen in a picker, not stored
    private boolean add;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isAdd() {
        return add;
    }

    public void setAdd(boolean add) {
        this.add = add;
    }
}
