/*
 * Maps one home-page card to table tbl_Component through ORMLite. It records the owning app,
 * display type and height, the URL the card loads, and its place and visibility on the home page.
 * The two public constants name the only card types given names here, so code that meets the
 * screen marker values compares raw ints. No member derives or checks a value.
 */
package com.minonix.iportal.db.index;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A home-page card (widget) of an app. Types: Component_UrlType, Component_LocalHtmlType, and
 * the screen markers -20 / -30 / -40.
 */
@DatabaseTable(tableName = "tbl_Component")
public class Component {

    public static final int Component_UrlType = 1;
    public static final int Component_LocalHtmlType = 2;

    /**
     * The caller supplies this primary key; it is not generated.
     */
    @DatabaseField(id = true)
    private long comId;
    @DatabaseField
    private String name;
    // orginAppId of the app that owns the card
    @DatabaseField
    private long appId;
    @DatabaseField
    private String appName;
    /**
     * Compared against Component_UrlType and Component_LocalHtmlType; any other int is stored
     * unchanged.
     */
    @DatabaseField
    private int type;
    @DatabaseField
    private int height;
    @DatabaseField
    private String mainUrl;
    /**
     * sort and fixed are only stored; the class applies no ordering or fixed-position rule itself.
     */
    @DatabaseField
    private int sort;
    // 1 = shown on the home page
    @DatabaseField
    private int state;
    @DatabaseField
    private int fixed;
    @DatabaseField
    private String iconUrl;
    /**
     * The column name follows the field name under ORMLite's defaults, so renaming
     * verticalToutchEvent changes the database column.
     */
    @DatabaseField
    private boolean verticalToutchEvent;

    public long getComId() {
        return comId;
    }

    public void setComId(long comId) {
        this.comId = comId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getMainUrl() {
        return mainUrl;
    }

    public void setMainUrl(String mainUrl) {
        this.mainUrl = mainUrl;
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

    public int getFixed() {
        return fixed;
    }

    public void setFixed(int fixed) {
        this.fixed = fixed;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public boolean isVerticalToutchEvent() {
        return verticalToutchEvent;
    }

    public void setVerticalToutchEvent(boolean verticalToutchEvent) {
        this.verticalToutchEvent = verticalToutchEvent;
    }
}
