/*
 * Records that a newer version exists for an installed app. appId is the new version, and
 * orginAppId is the app id that both versions share.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A newer version waiting to be installed for an app (looked up by orginAppId).
 */
@DatabaseTable(tableName = "t_m_updateapp")
public class UpdateApp {

    // id of the new app version
    @DatabaseField(id = true)
    private long appId;
    /**
     * Indexed because a pending update is found by the app's own id, not by its version.
     */
    @DatabaseField(index = true)
    private long orginAppId;

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public long getOrginAppId() {
        return orginAppId;
    }

    public void setOrginAppId(long orginAppId) {
        this.orginAppId = orginAppId;
    }
}
