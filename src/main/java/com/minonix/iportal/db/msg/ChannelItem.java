/*
 * Holds one selectable send channel in memory, with no table mapping: an int id, a display name,
 * and a ticked flag that a picker toggles through setSelect.
 */
package com.minonix.iportal.db.msg;

/**
 * A channel a group message can be sent through (e.g. message, email, SMS); select = ticked.
 */
public class ChannelItem {

    private int id;
    private String name;
    private boolean select;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
