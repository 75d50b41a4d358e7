/*
 * Maps one user's right-hand menu entry to table t_m_right_function through ORMLite: the function
 * name held in right, its icon, and its position in sort. Rows for one user are read through the
 * indexed userId column. The caller supplies the string key because it is not generated.
 */
package com.minonix.iportal.db.index;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An entry of the home page's right-hand function menu (ScanVC, SetVC, contact, suggestion,
 * main, myqrcode). The icon is a URL or "drawable://<id>".
 */
@DatabaseTable(tableName = "t_m_right_function")
public class RightFunction {

    @DatabaseField(id = true)
    private String id;
    @DatabaseField(index = true)
    private long userId;
    @DatabaseField
    private int sort;
    @DatabaseField
    private String right;
    /**
     * Holds the icon reference as plain text; telling a URL from the drawable form is left to
     * whoever reads this value.
     */
    @DatabaseField
    private String rightIcon;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public String getRightIcon() {
        return rightIcon;
    }

    public void setRightIcon(String rightIcon) {
        this.rightIcon = rightIcon;
    }
}
