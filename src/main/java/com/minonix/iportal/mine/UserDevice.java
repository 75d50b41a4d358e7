/*
 * Plain data holder for one device the user has logged in from: its record id, two names, the last
 * login time and whether it is this device. It defines no equals or hashCode, so two instances
 * with the same id stay distinct in collections.
 */
package com.minonix.iportal.mine;

/**
 * A device the user has logged in from (device binding management).
 */
public class UserDevice {
    private long id;
    private String name;
    private String deviceName;
    private long lastLoginTime;
    /** The device this app runs on. */
    private boolean current;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }
}
