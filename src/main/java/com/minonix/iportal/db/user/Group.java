/*
 * ORMLite mapping of t_m_group with a caller-assigned id, plus in-memory state the screens fill: a
 * selection flag, a friend count and the friend list. The count and the list are set through
 * separate setters, so friendCount need not equal friendItems.size().
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A friend group of the owner: id -1 "我的好友" and -10 the blacklist are system groups.
 * The friends and their count are filled by the screens, not stored.
 */
@DatabaseTable(tableName = "t_m_group")
public class Group {

    @DatabaseField(id = true)
    private long id;
    @DatabaseField
    private String name;
    @DatabaseField(index = true)
    private long ownerId;
    @DatabaseField
    private int sort;
    @DatabaseField
    private boolean blackList;
    @DatabaseField
    private boolean system;

    /**
     * Not annotated, so ORMLite never stores it; a group read from the table starts unselected and
     * with friendCount 0.
     */
    private boolean selected;
    private int friendCount;
    // read directly by the friend pickers; never null
    public List<Friend> friendItems = new ArrayList<>();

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

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public boolean isBlackList() {
        return blackList;
    }

    public void setBlackList(boolean blackList) {
        this.blackList = blackList;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getFriendCount() {
        return friendCount;
    }

    public void setFriendCount(int friendCount) {
        this.friendCount = friendCount;
    }

    public List<Friend> getFriendItems() {
        return friendItems;
    }

    public void setFriendItems(List<Friend> friendItems) {
        // Replaces null with a new empty list so pickers can iterate without a null check; a
        // non-null list is kept as the same instance, so later changes the caller makes to it show
        // here too.
        this.friendItems = friendItems == null ? new ArrayList<Friend>() : friendItems;
    }
}
