/*
 * Holds one installed-app row of t_m_microapp: its identity, display data, launch data and install
 * state. It is Serializable so it can be passed between screens, and CacheApp extends it, so the
 * same columns appear in that table as well. The getters for jsPermission and testVersion replace
 * null with a fixed default, so callers never search or parse a null. Every other getter returns
 * the stored value as it is.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * An app installed for the user (t_m_microapp). appId is the app version's id, orginAppId the
 * app's own id. Types: AppType_*; 5 marks the "add" tile and 10 the "all apps" tile.
 */
@DatabaseTable(tableName = "t_m_microapp")
public class MicroApp implements Serializable {

    /**
     * Fixed so that a serialized app stays readable while its fields stay compatible; CacheApp
     * declares its own.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Values for type; the tile markers 5 and 10 lie outside these four.
     */
    public static final int AppType_URL = 1;
    public static final int AppType_LocalHtml = 2;
    public static final int AppType_NativeApk = 3;
    public static final int AppType_PreApk = 4;

    /**
     * The version id is the primary key, so each installed version is its own row, and several
     * rows may share one orginAppId.
     */
    @DatabaseField(id = true)
    private long appId;
    /**
     * Indexed for finding an app by its own id across versions, the same key UpdateApp is looked
     * up by.
     */
    @DatabaseField(index = true)
    private long orginAppId;
    @DatabaseField
    private String appName;
    @DatabaseField
    private String iconUrl;
    @DatabaseField
    private int type;
    // 2, 3 and 5 may be opened without login
    @DatabaseField
    private int authType;
    // the entry URL; the package name for native apps
    @DatabaseField
    private String installUrl;
    /**
     * Indexed for lookups of an app by its package name.
     */
    @DatabaseField(index = true)
    private String packageName;
    // JS permissions, e.g. "iapp.perm.Access_Location"
    @DatabaseField
    private String jsPermission = "";
    // JSON text of the test version, may hold "id"
    @DatabaseField
    private String testVersion = "{}";
    // component description ({"widget":[...]}) of the app
    @DatabaseField
    private String json;
    // the app's page settings (JSON: rightButtonType, navBarColor, appDisplayBar, hideStatusBar,
    // hideBackButton, hideCloseButton, orientation), read by AppCollectUtil when it opens it
    @DatabaseField
    private String appSetting;
    /**
     * The field is indexApp, but the table's column is named isIndexApp.
     */
    @DatabaseField(columnName = "isIndexApp")
    private boolean indexApp;
    @DatabaseField
    private int sort;
    @DatabaseField
    private int state;
    // 1 installing, 2 installed, 3 failed
    @DatabaseField
    private int installState;
    @DatabaseField
    private boolean download;
    @DatabaseField
    private boolean last;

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

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getAuthType() {
        return authType;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public String getInstallUrl() {
        return installUrl;
    }

    public void setInstallUrl(String installUrl) {
        this.installUrl = installUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * A null stored value, or a null passed to the setter, reads back as an empty string, the same
     * as the field's initial value.
     */
    public String getJsPermission() {
        return jsPermission == null ? "" : jsPermission;
    }

    public void setJsPermission(String jsPermission) {
        this.jsPermission = jsPermission;
    }

    /**
     * A null or empty value reads back as "{}", so a JSON parse always gets an object; any other
     * text is returned unchanged, even if it is not valid JSON.
     */
    public String getTestVersion() {
        return testVersion == null || testVersion.length() == 0 ? "{}" : testVersion;
    }

    public void setTestVersion(String testVersion) {
        this.testVersion = testVersion;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getAppSetting() {
        return appSetting;
    }

    public void setAppSetting(String appSetting) {
        this.appSetting = appSetting;
    }

    public boolean isIndexApp() {
        return indexApp;
    }

    public void setIndexApp(boolean indexApp) {
        this.indexApp = indexApp;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getInstallState() {
        return installState;
    }

    public void setInstallState(int installState) {
        this.installState = installState;
    }

    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }
}
