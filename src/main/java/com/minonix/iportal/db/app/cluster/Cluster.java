/*
 * Maps one row of table t_m_cluster through ORMLite annotations. Each row is a group keyed by its
 * box id, with its display name, the master's numeric user id and the managers' ids packed into
 * one text column. It only holds values; nothing here splits, parses or checks managerIds.
 */
package com.minonix.iportal.db.app.cluster;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A chat group (message box "b:<boxId>") the user belongs to. managerIds holds the managers' user
 * ids as ",1,2,".
 */
@DatabaseTable(tableName = "t_m_cluster")
public class Cluster {

    /**
     * The caller sets this primary key because it is not generated, so boxId must be filled before
     * the row is created.
     */
    @DatabaseField(id = true)
    private String boxId;
    @DatabaseField
    private String groupName;
    @DatabaseField
    private long masterId;
    @DatabaseField
    private String managerIds;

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

    public long getMasterId() {
        return masterId;
    }

    public void setMasterId(long masterId) {
        this.masterId = masterId;
    }

    public String getManagerIds() {
        return managerIds;
    }

    public void setManagerIds(String managerIds) {
        this.managerIds = managerIds;
    }
}
