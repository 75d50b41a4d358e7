/*
 * Links a user to an installed app version in t_m_user_microapp through plain id values.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An app version installed by a user; appVersionId is the MicroApp's appId.
 */
@DatabaseTable(tableName = "t_m_user_microapp")
public class UserMicroApp {

    /**
     * Generated by the database on insert; it is 0 until the row is saved and has no setter.
     */
    @DatabaseField(generatedId = true)
    private long id;
    /**
     * Indexed for loading one user's installed apps.
     */
    @DatabaseField(index = true)
    private long userId;
    @DatabaseField
    private long appVersionId;

    public long getId() {
        return id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getAppVersionId() {
        return appVersionId;
    }

    public void setAppVersionId(long appVersionId) {
        this.appVersionId = appVersionId;
    }
}
