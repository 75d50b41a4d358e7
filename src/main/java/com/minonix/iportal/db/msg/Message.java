/*
 * Carries one chat message between its JSON wire form and the rest of the app. fromJson fills a
 * fresh instance key by key, with defaults for anything missing, and toJson writes the same keys
 * back. xmppType and pushed are not in the JSON: they live only on the object and are lost when a
 * message goes through toJson and fromJson. attachments and attributes start empty rather than
 * null, so callers can add to them at once.
 */
package com.minonix.iportal.db.msg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A chat message as it travels over the chat server and push, in JSON:
 * {"id","from","to","fromName","toName","messageType","businessType","businessTypeName",
 * "contentType","content","timeStamp","contentVersion","attachments":[resId...],
 * "attributes":{...}}. from/to are addresses ("u:<id>", "b:<boxId>").
 */
public class Message {

    // a new message has an id of its own (a push command carries none)
    private String id = UUID.randomUUID().toString();
    private String from;
    private String to;
    private String fromName;
    private String toName;
    private int messageType;
    private int businessType;
    private String businessTypeName;
    private int contentType;
    private String content;
    private long timeStamp;
    private int contentVersion;
    private List<String> attachments = new ArrayList<>();
    private JSONObject attributes = new JSONObject();
    // 0 a chat message; other kinds are handled by MessageExplainer
    private int xmppType;
    // came by push rather than from the chat server
    private boolean pushed;

    // Reads a message from its JSON text.
    public static Message fromJson(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        Message m = new Message();
        // A missing "id" keeps the instance's own random value rather than becoming "".
        m.id = obj.optString("id", m.id);
        // Missing text keys become "" rather than null, so code reading a parsed message needs no
        // null checks on them.
        m.from = obj.optString("from", "");
        m.to = obj.optString("to", "");
        m.fromName = obj.optString("fromName", "");
        m.toName = obj.optString("toName", "");
        m.messageType = obj.optInt("messageType", 0);
        m.businessType = obj.optInt("businessType", 0);
        m.businessTypeName = obj.optString("businessTypeName", "");
        m.contentType = obj.optInt("contentType", 0);
        m.content = obj.optString("content", "");
        m.timeStamp = obj.optLong("timeStamp", 0);
        // contentVersion defaults to 1, not 0, when the key is absent.
        m.contentVersion = obj.optInt("contentVersion", 1);
        JSONArray files = obj.optJSONArray("attachments");
        if (files != null) {
            for (int i = 0; i < files.length(); i++) {
                // getString turns non-string entries such as numbers into their text, so numeric
                // resIds still load as strings.
                m.attachments.add(files.getString(i));
            }
        }
        Object attrs = obj.opt("attributes");
        // Attributes may arrive as an object or as JSON text inside a string. A string that does
        // not start with "{", or any other type, leaves the empty object in place. A string that
        // starts with "{" but does not parse makes fromJson throw.
        if (attrs instanceof JSONObject) {
            m.attributes = (JSONObject) attrs;
        } else if (attrs instanceof String && ((String) attrs).trim().startsWith("{")) {
            m.attributes = new JSONObject((String) attrs);
        }
        return m;
    }

    // The JSON text that fromJson reads.
    public String toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            // org.json's put with a null value removes the key, so a null from, to, name or
            // content is left out of the text and comes back as "" through fromJson.
            obj.put("from", from);
            obj.put("to", to);
            obj.put("fromName", fromName);
            obj.put("toName", toName);
            obj.put("messageType", messageType);
            obj.put("businessType", businessType);
            obj.put("businessTypeName", businessTypeName);
            obj.put("contentType", contentType);
            obj.put("content", content);
            obj.put("timeStamp", timeStamp);
            obj.put("contentVersion", contentVersion);
            obj.put("attachments", new JSONArray(attachments));
            obj.put("attributes", attributes);
        } catch (JSONException e) {
            // No key here is null and no value is a double, so org.json's failure cases cannot
            // arise. The checked exception is wrapped unchecked instead of being declared.
            throw new IllegalStateException(e);
        }
        return obj.toString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getToName() {
        return toName;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getBusinessType() {
        return businessType;
    }

    public void setBusinessType(int businessType) {
        this.businessType = businessType;
    }

    public String getBusinessTypeName() {
        return businessTypeName;
    }

    public void setBusinessTypeName(String businessTypeName) {
        this.businessTypeName = businessTypeName;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getContentVersion() {
        return contentVersion;
    }

    public void setContentVersion(int contentVersion) {
        this.contentVersion = contentVersion;
    }

    public void addAttachment(String resId) {
        // Appends in call order and keeps duplicates; toJson writes the list in the same order.
        attachments.add(resId);
    }

    // never null
    public JSONObject getAttributes() {
        // Returns the live object, so changes made through it appear in the next toJson.
        return attributes;
    }

    public void setAttributes(JSONObject attributes) {
        // A null argument is replaced by an empty object, which keeps getAttributes from ever
        // returning null.
        this.attributes = attributes == null ? new JSONObject() : attributes;
    }

    public int getXmppType() {
        return xmppType;
    }

    public void setXmppType(int xmppType) {
        this.xmppType = xmppType;
    }

    public boolean isPushed() {
        return pushed;
    }

    public void setPushed(boolean pushed) {
        this.pushed = pushed;
    }
}
