/*
 * Read-only value built once in the constructor and only read afterwards.
 */
package com.minonix.iportal.util;

/**
 * What is known locally of a person's head picture: the picture's address (iconUrl, may be
 * relative to the portal) and whether the person has one. Looked up in batches by
 * ShowHeadUtil.queryShowHeadResult and kept by the lists in a map user id -> result.
 */
public class ShowHeadResult {

    private long userId;
    private String userName;
    private String iconUrl;
    /**
     * For friends, this is true when an address is stored or the friend record's own flag is set;
     * for users, only when an address is stored.
     */
    private boolean hasPhoto;

    public ShowHeadResult(long userId, String userName, String iconUrl, boolean hasPhoto) {
        this.userId = userId;
        this.userName = userName;
        this.iconUrl = iconUrl;
        this.hasPhoto = hasPhoto;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public boolean isHasPhoto() {
        return hasPhoto;
    }
}
