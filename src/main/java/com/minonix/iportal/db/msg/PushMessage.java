/*
 * An ORMLite row for each message id delivered by push. Because id is the primary key, the table
 * holds at most one row per message id.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The id of a message already delivered by push, so a second delivery is dropped.
 */
@DatabaseTable(tableName = "t_m_pushmessage")
public class PushMessage {

    @DatabaseField(id = true)
    private String id;
    // when it arrived (ms)
    @DatabaseField
    private long timeStamp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
