/*
 * Maps one entry of the conversation list to table t_m_conversation through ORMLite. Each entry
 * records who owns the list, the other side and its name, and the last activity time. Two "0"/"1"
 * text flags tell a group from a message box, and a preview of the last message is kept with its
 * own time plus an unread counter. All values are set by callers; this class derives none of them.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A row of the user's conversation list: userId is "u:<me>", targetId the other side
 * ("u:<id>" a person, "b:<boxId>" a group or message box, "b:0" the system box).
 */
@DatabaseTable(tableName = "t_m_conversation")
public class Conversation {

    /**
     * Generated on create. There is no unique constraint on userId and targetId here, so keeping
     * one row per pair is up to callers.
     */
    @DatabaseField(generatedId = true)
    private long id;
    /**
     * Both ends are address strings rather than numeric ids, and both are indexed for lookup by
     * owner and by target.
     */
    @DatabaseField(index = true)
    private String userId;
    @DatabaseField(index = true)
    private String targetId;
    @DatabaseField
    private String targetName;
    // time of the last activity, orders the list
    @DatabaseField
    private long timeStamp;
    // "1" a group
    @DatabaseField
    private String isGroup = "0";
    // "1" a message box
    @DatabaseField
    private String isGroupBox = "0";
    // text of the last message
    @DatabaseField
    private String msgContent;
    @DatabaseField
    private long msgTimeStamp;
    /**
     * A plain counter set by callers; nothing here bounds it or resets it.
     */
    @DatabaseField
    private int unReadCount;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getIsGroup() {
        return isGroup;
    }

    public void setIsGroup(String isGroup) {
        this.isGroup = isGroup;
    }

    public String getIsGroupBox() {
        return isGroupBox;
    }

    public void setIsGroupBox(String isGroupBox) {
        this.isGroupBox = isGroupBox;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public long getMsgTimeStamp() {
        return msgTimeStamp;
    }

    public void setMsgTimeStamp(long msgTimeStamp) {
        this.msgTimeStamp = msgTimeStamp;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }
}
