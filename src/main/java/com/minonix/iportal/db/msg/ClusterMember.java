/*
 * Maps one group membership to table t_m_cluster_member through ORMLite, linking a box id to a
 * user's numeric id, uxId, display name and pinyin. boxName and count carry no DatabaseField
 * annotation, so they live only on the object and are never saved to the table. They do survive
 * Java serialisation.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A member of a group (boxId). The group's name and a member count are filled by searches,
 * not stored.
 */
@DatabaseTable(tableName = "t_m_cluster_member")
public class ClusterMember implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * ORMLite generates this on create, which is why there is no setter. Nothing here stops the
     * same boxId and userId pair from being stored twice.
     */
    @DatabaseField(generatedId = true)
    private long id;
    /**
     * An indexed column, so selecting all members of one box avoids a full table scan.
     */
    @DatabaseField(index = true)
    private String boxId;
    @DatabaseField
    private long userId;
    @DatabaseField
    private String uxId;
    @DatabaseField
    private String userName;
    @DatabaseField
    private String pinyin;

    private String boxName;
    private int count;

    public long getId() {
        return id;
    }

    public String getBoxId() {
        return boxId;
    }

    public void setBoxId(String boxId) {
        this.boxId = boxId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUxId() {
        return uxId;
    }

    public void setUxId(String uxId) {
        this.uxId = uxId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getBoxName() {
        return boxName;
    }

    public void setBoxName(String boxName) {
        this.boxName = boxName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
