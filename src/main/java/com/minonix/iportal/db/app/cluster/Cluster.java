package com.minonix.iportal.db.app.cluster;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A chat group (message box "b:<boxId>") the user belongs to.
 */
@DatabaseTable(tableName = "t_m_cluster")
public class Cluster {

    @DatabaseField(id = true)
    private String boxId;
    @DatabaseField
    private String groupName;

    public String getBoxId() {
        return boxId;
    }

    public void setBoxId(String boxId) {
        this.boxId = boxId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
