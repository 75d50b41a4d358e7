/*
 * Serializable holder for one selectable attribute whose identity is its id alone. Name, select
 * and allowDel play no part in equality, so a copy that comes back through an Intent matches the
 * original even when its selection differs.
 */
package com.minonix.iportal.mine.contact;

import java.io.Serializable;

/**
 * One choice of an attribute list (a contact type, a share target, a sex, a row count). Two items
 * are equal when they have the same id: lists handed over in an Intent are compared by id.
 */
public class AttributesItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private boolean select;
    /** 1 when the user made it and may delete it. */
    private int allowDel;

    public String getId() {
        return id;
    }

    public void setId(String id) {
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

    public int getAllowDel() {
        return allowDel;
    }

    public void setAllowDel(int allowDel) {
        this.allowDel = allowDel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AttributesItem)) {
            return false;
        }
        // items without an id (types, known by name) are only equal to themselves
        return id != null && id.equals(((AttributesItem) o).id);
    }

    @Override
    public int hashCode() {
        // Uses the identity hash when id is null, which agrees with equals accepting only the same
        // instance in that case.
        return id == null ? super.hashCode() : id.hashCode();
    }
}
