/*
 * Maps one row of t_m_friend for ORMLite and, being Serializable, can also be handed whole between
 * screens. The key is the friend record id supplied by the caller, not generated, so the same user
 * listed under two owners gives two rows with the same userId. userId and ownerId are indexed for
 * look-ups by friend or by owner, and groupId places the row in a group. The class only holds
 * values: getters and setters do no checks, and the string fields may be null.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A friend of the owner, as the server lists it. The id is the friend record's id (it changes
 * when the friend is moved out of the blacklist); userId is the friend's user id.
 */
@DatabaseTable(tableName = "t_m_friend")
public class Friend implements Serializable {

    /**
     * Fixed serialization version: a serialized friend can be read back only while this number
     * matches.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Set by the caller before create, not by the database; a second create with the same id is
     * refused by the primary key, while createOrUpdate overwrites the row.
     */
    @DatabaseField(id = true)
    private long id;
    /**
     * Indexed so queries that filter on the friend's user id need not scan the whole table.
     */
    @DatabaseField(index = true)
    private long userId;
    /**
     * Indexed for the same reason; an owner's whole friend list is every row carrying that
     * ownerId.
     */
    @DatabaseField(index = true)
    private long ownerId;
    // -1 "my friends", -10 blacklist, else a group of the owner
    @DatabaseField
    private long groupId;
    @DatabaseField
    private String userName;
    @DatabaseField
    private String loginName;
    @DatabaseField
    private String pinyin;
    @DatabaseField
    private String remark;
    @DatabaseField
    private String iconUrl;
    /**
     * A primitive boolean, so a friend whose value was never set reads as false.
     */
    @DatabaseField
    private boolean hasPhoto;
    @DatabaseField
    private String sex;
    @DatabaseField
    private String mobilePhone;
    @DatabaseField
    private String telephone;
    @DatabaseField
    private String email;
    @DatabaseField
    private String field4;
    /**
     * Also primitive: it is false until set, the Java default.
     */
    @DatabaseField
    private boolean activated;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public boolean isHasPhoto() {
        return hasPhoto;
    }

    public void setHasPhoto(boolean hasPhoto) {
        this.hasPhoto = hasPhoto;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getField4() {
        return field4;
    }

    public void setField4(String field4) {
        this.field4 = field4;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }
}
