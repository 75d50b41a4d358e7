/*
 * Holds one portal user as an ORMLite row of t_m_user, keyed by an id taken from outside, and is
 * Serializable so the object can be handed between screens. The logged-in user and the directory's
 * people share this shape and this table, so a user and a directory row with the same id map to
 * one key and, under createOrUpdate, whichever is written last wins. Every field is a plain value
 * with a getter and setter and no checks.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A portal user: the logged-in user (server JSON {"id","loginName","userName","uxid","iconUrl",
 * "orgId",...}) and the rows of the contact directory (t_m_user, read by raw SQL).
 */
@DatabaseTable(tableName = "t_m_user")
public class User implements Serializable {

    /**
     * Serialization version; objects serialized under a different value cannot be read back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primary key taken from the server's id, not generated, so it must be set before the row is
     * created; a second create with the same id is refused.
     */
    @DatabaseField(id = true)
    private long id;
    @DatabaseField
    private String loginName;
    @DatabaseField
    private String userName;
    @DatabaseField
    private String uxid;
    @DatabaseField
    private String iconUrl;
    /**
     * A primitive long, so a user with no organisation set reads as 0, which looks the same as an
     * organisation whose id is 0.
     */
    @DatabaseField
    private long orgId;
    @DatabaseField
    private String mobilePhone;
    @DatabaseField
    private String telephone;
    @DatabaseField
    private String pinyin;
    @DatabaseField
    private String remark;
    // serial number of the device the user logged in from
    @DatabaseField
    private String device;
    // 1 = receive messages from friends only
    @DatabaseField
    private int receiveConfig;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUxid() {
        return uxid;
    }

    public void setUxid(String uxid) {
        this.uxid = uxid;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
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

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public int getReceiveConfig() {
        return receiveConfig;
    }

    public void setReceiveConfig(int receiveConfig) {
        this.receiveConfig = receiveConfig;
    }
}
