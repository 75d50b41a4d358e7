/*
 * Stores per user whether a home-page card is shown and where it sorts, in table
 * tbl_ComponentUser. The row's own id comes from the database, while componentId and userId tie it
 * to a card and a user; both are indexed for look-ups from either side.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minonix.iportal.db.index.Component;

/**
 * The user's own setting for a home-page card: shown on the home page or not, and its order.
 */
@DatabaseTable(tableName = "tbl_ComponentUser")
public class UserComponent {

    /**
     * Generated by the database on create, so it is 0 until the row is inserted, and there is no
     * setter.
     */
    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField(index = true)
    private long componentId;
    @DatabaseField(index = true)
    private long userId;
    /**
     * Stored under the column isIndex rather than the field's own name.
     */
    @DatabaseField(columnName = "isIndex")
    private boolean index;
    @DatabaseField
    private int sort;

    public UserComponent() {
    }

    // Takes the card's id, its on-home-page state (1) and its sort.
    public UserComponent(Component component) {
        // Copies only card data: userId stays 0 until setUserId, and any state other than 1 gives
        // false.
        this.componentId = component.getComId();
        this.index = component.getState() == 1;
        this.sort = component.getSort();
    }

    public long getId() {
        return id;
    }

    public long getComponentId() {
        return componentId;
    }

    public void setComponentId(long componentId) {
        this.componentId = componentId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public boolean isIndex() {
        return index;
    }

    public void setIndex(boolean index) {
        this.index = index;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
