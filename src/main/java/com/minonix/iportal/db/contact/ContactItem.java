/*
 * Holds one receiver in memory, with no table mapping, built from a User, from a Department, or by
 * parsing an address string. equals and hashCode compare id and the user-or-department flag, so a
 * User-built item with id 5 equals a parsed "uc_u:(5)x". Items without a numeric id fall back to
 * comparing names. add and cascade are picker state that callers toggle.
 */
package com.minonix.iportal.db.contact;

import com.minonix.iportal.db.user.User;

/**
 * A receiver of a group message or a frequent contact: a user ("uc_u"), a department ("uc_o"),
 * or an address read back from a sent message ("type:(id)name", "email:name", "sms:name",
 * a trailing ":r" meaning cascade to sub-departments).
 */
public class ContactItem {

    private long id;
    private String name;
    private String type;
    private boolean dept;
    private boolean cascade;
    private boolean add;
    private long parentDeptId;

    public ContactItem() {
    }

    /**
     * Leaves dept, cascade and add false and takes parentDeptId from the user's orgId; the
     * Department constructor leaves parentDeptId at 0.
     */
    public ContactItem(User user) {
        this.id = user.getId();
        this.name = user.getUserName();
        this.type = "uc_u";
        this.parentDeptId = user.getOrgId();
    }

    public ContactItem(Department department) {
        this.id = department.getId();
        this.name = department.getName();
        this.type = "uc_o";
        this.dept = true;
    }

    /**
     * Example: "uc_o:(12)Sales:r" drops ":r" and sets cascade; type becomes "uc_o", "12" becomes
     * id, "Sales" the name, and dept is true. Without a colon, type is "" and the whole string is
     * the name. An unparsable id leaves id 0 while name still takes the text after ")".
     */
    public ContactItem(String address) {
        String s = address;
        if (s.endsWith(":r")) {
            cascade = true;
            s = s.substring(0, s.length() - 2);
        }
        int colon = s.indexOf(':');
        type = colon < 0 ? "" : s.substring(0, colon);
        String rest = s.substring(colon + 1);
        int close = rest.indexOf(')');
        if (rest.startsWith("(") && close > 0) {
            try {
                id = Long.parseLong(rest.substring(1, close));
            } catch (NumberFormatException e) {
                id = 0;
            }
            name = rest.substring(close + 1);
        } else {
            name = rest;
        }
        dept = "uc_o".equals(type);
    }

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

    public String getType() {
        return type;
    }

    public boolean isDept() {
        return dept;
    }

    public boolean isCascade() {
        return cascade;
    }

    public void setCascade(boolean cascade) {
        this.cascade = cascade;
    }

    public boolean isAdd() {
        return add;
    }

    public void setAdd(boolean add) {
        this.add = add;
    }

    public long getParentDeptId() {
        return parentDeptId;
    }

    // Same receiver: same id and same kind (user or department); addresses without id by name.
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContactItem)) {
            return false;
        }
        ContactItem other = (ContactItem) o;
        if (id != other.id || dept != other.dept) {
            return false;
        }
        // With a non-zero id the name is ignored. type takes no part, so two id-0 addresses with
        // the same name are equal whatever their type.
        return id != 0 || (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode() {
        // Uses only id and dept, which equals requires to match, so equal items always share a
        // hash.
        return (int) (id ^ (id >>> 32)) * 31 + (dept ? 1 : 0);
    }
}
