/*
 * Stores sent group messages in an ORMLite table and turns the stored address texts into display
 * names. getNamesFromAddress parses the recipients JSON array and getNameFromAddress reads
 * sendAuthor. Both use nameOf, which strips the cascade mark, the type prefix and the "(id)" part.
 * Neither method throws: missing or unparsable input gives "".
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A group message the user sent. channels and recipients are JSON array texts; a recipient is
 * "type:(id)name" (":r" appended for cascade), "email:address" or "sms:number"; sendAuthor is
 * "uc_u:(id)name" (the user) or "uc_o:(id)name" (a department role).
 */
@DatabaseTable(tableName = "t_m_groupsendmessage")
public class GroupSendMessage {

    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String channels;
    @DatabaseField
    private String content;
    @DatabaseField
    private String recipients;
    /**
     * Indexed, so queries that filter by sender can use the index instead of scanning the table.
     */
    @DatabaseField(index = true)
    private String fromUserId;
    @DatabaseField
    private String fromUserName;
    @DatabaseField
    private String sendAuthor;
    @DatabaseField
    private long timeStamp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getChannels() {
        return channels;
    }

    public void setChannels(String channels) {
        this.channels = channels;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getSendAuthor() {
        return sendAuthor;
    }

    public void setSendAuthor(String sendAuthor) {
        this.sendAuthor = sendAuthor;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    // The recipients' names, joined by ",".
    public String getNamesFromAddress() {
        StringBuilder names = new StringBuilder();
        try {
            // A null recipients field is read as an empty array, giving "" rather than an error.
            JSONArray array = new JSONArray(recipients == null ? "[]" : recipients);
            for (int i = 0; i < array.length(); i++) {
                if (names.length() > 0) {
                    names.append(",");
                }
                names.append(nameOf(array.getString(i)));
            }
        } catch (JSONException e) {
            // A recipients text that does not parse as a JSON array gives "", never a partial
            // list.
            return "";
        }
        return names.toString();
    }

    // The department a message was sent as, "[name]"; "" when sent as the user.
    public String getNameFromAddress() {
        // Only the "uc_o:" form names a department. A null author or the user form "uc_u:" shows
        // nothing.
        if (sendAuthor == null || !sendAuthor.startsWith("uc_o:")) {
            return "";
        }
        return "[" + nameOf(sendAuthor) + "]";
    }

    private static String nameOf(String address) {
        // Example: "uc_o:(42)Sales:r" loses ":r", then everything up to the first ':' to leave
        // "(42)Sales", then "(42)" to leave "Sales". "sms:123" gives "123". A text with no ':' is
        // kept whole, because indexOf returns -1 and the substring starts at 0.
        String s = address.endsWith(":r") ? address.substring(0, address.length() - 2) : address;
        s = s.substring(s.indexOf(':') + 1);
        int close = s.indexOf(')');
        return s.startsWith("(") && close > 0 ? s.substring(close + 1) : s;
    }
}
