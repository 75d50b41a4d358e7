/*
 * Serializable holder for one detail row, filled field by field through setters as
 * UserDetailActivity does. It enforces no rules of its own; callers decide what each value means
 * and check canEdit before allowing a change.
 */
package com.minonix.iportal.mine.contact;

import java.io.Serializable;
import java.util.List;

/**
 * One row of a person's details: a field id (e.g. "mobilePhone"), its label, its value, its kind
 * ("联系方式" phone, "邮箱" mail), who may see it (AttributesItem list), whether the owner may
 * edit it and whether it is a self-defined (extra) attribute.
 */
public class ContactSomeOneItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String content;
    private String type;
    /**
     * A raw List, so its element type is not checked here and readers must cast each element
     * themselves.
     */
    private List permission;
    /**
     * The detail screen ignores taps on rows where this is false and opens no change screen for
     * them.
     */
    private boolean canEdit;
    private boolean extra;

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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List getPermission() {
        return permission;
    }

    public void setPermission(List permission) {
        this.permission = permission;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public boolean isExtra() {
        return extra;
    }

    public void setExtra(boolean extra) {
        this.extra = extra;
    }
}
