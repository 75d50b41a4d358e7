/*
 * A flat holder for one result row. The constructor reads every article, contact and app field
 * from the row, whatever its type, and any key missing from the row becomes an empty string. All
 * values stay strings, including dates, counts and ids, so parsing them is left to the code that
 * shows them.
 */
package com.minonix.iportal.search;

import org.json.JSONObject;

/**
 * One result of the new-style search, an article, a person of the directory or an app (type
 * "article", "contact" or "app"), read from a row of the search reply. Absent fields are "".
 */
public class NewSearchInfo {
    /**
     * Unlike every other field, type is null rather than empty when the row has no "type" key,
     * because the constructor passes null as the default.
     */
    private String type;

    /**
     * The article fields, read from the keys of the same names.
     */
    private String articleTitle;
    private String articleContent;
    private String articleSource;
    private String articleFirstImgPath;
    private String articlePublisherName;
    private String articlePublishDate;
    private String articleUrl;

    /**
     * The contact fields. Sex, status, phone and email are kept as the strings the server sends.
     */
    private String contactName;
    private String contactSex;
    private String contactOrgName;
    private String contactStatus;
    private String contactPhone;
    private String contactEmail;
    private String contactHeadImgUrl;

    /**
     * The app fields. appId and appLink are kept as text as well.
     */
    private String appTitle;
    private String appIconUrl;
    private String appPublishTime;
    private String appClickNum;
    private String appResponsibleDept;
    private String appMobileDescriptionDetail;
    private String appId;
    private String appLink;

    /**
     * Every field is read with optString, which does not throw on a missing key. A numeric value
     * comes back as its text, so an appClickNum of 12 becomes "12".
     */
    public NewSearchInfo(JSONObject jo) {
        type = jo.optString("type", null);
        articleTitle = jo.optString("articleTitle");
        articleContent = jo.optString("articleContent");
        articleSource = jo.optString("articleSource");
        articleFirstImgPath = jo.optString("articleFirstImgPath");
        articlePublisherName = jo.optString("articlePublisherName");
        articlePublishDate = jo.optString("articlePublishDate");
        articleUrl = jo.optString("articleUrl");
        contactName = jo.optString("contactName");
        contactSex = jo.optString("contactSex");
        contactOrgName = jo.optString("contactOrgName");
        contactStatus = jo.optString("contactStatus");
        contactPhone = jo.optString("contactPhone");
        contactEmail = jo.optString("contactEmail");
        contactHeadImgUrl = jo.optString("contactHeadImgUrl");
        appTitle = jo.optString("appTitle");
        appIconUrl = jo.optString("appIconUrl");
        appPublishTime = jo.optString("appPublishTime");
        appClickNum = jo.optString("appClickNum");
        appResponsibleDept = jo.optString("appResponsibleDept");
        appMobileDescriptionDetail = jo.optString("appMobileDescriptionDetail");
        appId = jo.optString("appId");
        appLink = jo.optString("appLink");
    }

    public String getType() {
        return type;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public String getArticleContent() {
        return articleContent;
    }

    public String getArticleSource() {
        return articleSource;
    }

    public String getArticleFirstImgPath() {
        return articleFirstImgPath;
    }

    public String getArticlePublisherName() {
        return articlePublisherName;
    }

    public String getArticlePublishDate() {
        return articlePublishDate;
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    public String getContactName() {
        return contactName;
    }

    public String getContactSex() {
        return contactSex;
    }

    public String getContactOrgName() {
        return contactOrgName;
    }

    public String getContactStatus() {
        return contactStatus;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public String getContactHeadImgUrl() {
        return contactHeadImgUrl;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public String getAppIconUrl() {
        return appIconUrl;
    }

    public String getAppPublishTime() {
        return appPublishTime;
    }

    public String getAppClickNum() {
        return appClickNum;
    }

    public String getAppResponsibleDept() {
        return appResponsibleDept;
    }

    /**
     * This setter and the one for the description are the only ways to change a field after
     * construction.
     */
    public void setAppResponsibleDept(String appResponsibleDept) {
        this.appResponsibleDept = appResponsibleDept;
    }

    public String getAppMobileDescriptionDetail() {
        return appMobileDescriptionDetail;
    }

    public void setAppMobileDescriptionDetail(String appMobileDescriptionDetail) {
        this.appMobileDescriptionDetail = appMobileDescriptionDetail;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppLink() {
        return appLink;
    }
}
