/*
 * Maps one chat message to table t_m_chat through ORMLite and keeps two views of its payload in
 * step: the stored content string and a cached, typed part object. Reading a part parses content
 * with fastjson, binds the part to this chat and caches it. Setting a part or calling writeContent
 * serialises the part into content, while setContent drops the cache so the next read parses
 * again. Extra values live in the attributes JSON text, read and written through org.json, which
 * returns "" for anything missing or unreadable. ownerId, receiverId and part are not columns.
 */
package com.minonix.iportal.db.msg;

import com.alibaba.fastjson.JSON;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.ChatLink;
import com.minonix.iportal.db.msg.content.ChatNews;
import com.minonix.iportal.db.msg.content.ChatPart;
import com.minonix.iportal.db.msg.content.ChatPhoto;
import com.minonix.iportal.db.msg.content.ChatPosition;
import com.minonix.iportal.db.msg.content.ChatSound;
import com.minonix.iportal.db.msg.content.ChatVideo;
import com.minonix.iportal.db.msg.content.mix.ChatMix;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One message of a conversation between myId ("u:<me>") and chatterId ("u:<id>" or "b:<boxId>").
 * <p>
 * content is text, or for media the JSON of a content part (ChatPhoto, ChatSound, ChatDocument,
 * ChatPosition, ChatLink, ChatVideo, ChatNews, ChatMix). getChatX() reads the part from content;
 * setChatX() and every setter of a part read from this chat write content back.
 * attributes is a JSON object text; the getIm* values are read from it ("im_linkUrl" ...).
 * <p>
 * contentType: 0 text, 1/10 photo, 4/11 voice, 12 file, 13 position, 14 link, 15 video,
 * 16 news, 20 mix. deliverStatus: 1 sending, 2 delivered, 3 failed, 6 refused, 7 not found.
 * inOut: 1 sent, 0 received. messageType: 0 system, 1 user, 3 app message.
 */
@DatabaseTable(tableName = "t_m_chat")
public class Chat implements Serializable {

    /**
     * Java serialisation skips part because it is transient, so a deserialised copy starts with no
     * cache and its first getChatX call parses content again.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The caller assigns this primary key; it is not generated.
     */
    @DatabaseField(id = true)
    private String id;
    /**
     * myId, chatterId and timeStamp are indexed columns, so one conversation's messages can be
     * selected and ordered by time without a full scan.
     */
    @DatabaseField(index = true)
    private String myId;
    @DatabaseField(index = true)
    private String chatterId;
    @DatabaseField
    private String chatterName;
    @DatabaseField
    private String content;
    @DatabaseField
    private int contentType;
    @DatabaseField
    private int messageType;
    @DatabaseField
    private int businessType;
    @DatabaseField
    private String businessTypeName;
    @DatabaseField
    private int deliverStatus;
    // id of the message before this one on the server ("" unknown, "failed" for a failed send)
    @DatabaseField
    private String preMessageId;
    @DatabaseField
    private int inOut;
    /**
     * Starts as "{}" so a new message parses as an empty JSON object.
     */
    @DatabaseField
    private String attributes = "{}";
    // 0 attachment not uploaded, 1 uploaded
    @DatabaseField
    private int uploadState;
    @DatabaseField(index = true)
    private long timeStamp;
    @DatabaseField
    private String version;
    // read
    @DatabaseField
    private boolean deal;

    // sender and receivers of a forward (not stored)
    private long ownerId;
    private String receiverId;

    // the part last read from or set into content
    private transient Object part;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMyId() {
        return myId;
    }

    public void setMyId(String myId) {
        this.myId = myId;
    }

    public String getChatterId() {
        return chatterId;
    }

    public void setChatterId(String chatterId) {
        this.chatterId = chatterId;
    }

    public String getChatterName() {
        return chatterName;
    }

    public void setChatterName(String chatterName) {
        this.chatterName = chatterName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
        // readPart returns a cached part of the requested type before looking at content. Without
        // this reset, a later getChatX would return the part built from the old text.
        this.part = null;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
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

    public int getDeliverStatus() {
        return deliverStatus;
    }

    public void setDeliverStatus(int deliverStatus) {
        this.deliverStatus = deliverStatus;
    }

    public String getPreMessageId() {
        return preMessageId;
    }

    public void setPreMessageId(String preMessageId) {
        this.preMessageId = preMessageId;
    }

    public int getInOut() {
        return inOut;
    }

    public void setInOut(int inOut) {
        this.inOut = inOut;
    }

    // never null: "{}" when the message has none
    public String getAttributes() {
        return attributes == null || attributes.length() == 0 ? "{}" : attributes;
    }

    public void setAttributes(String attributes) {
        this.attributes = attributes;
    }

    public int getUploadState() {
        return uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isDeal() {
        return deal;
    }

    public void setDeal(boolean deal) {
        this.deal = deal;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    // ---- values kept in attributes ("" when absent)

    public String getImAttrbutes(String key) {
        // Parses attributes afresh on every call. A missing key or JSON null gives "", and
        // attributes that are not valid JSON also give "" rather than an exception.
        try {
            JSONObject obj = new JSONObject(getAttributes());
            return obj.isNull(key) ? "" : obj.getString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Read-modify-write of the whole JSON text: "{}" plus ("im_linkUrl", "x") becomes
     * {"im_linkUrl":"x"}. If attributes cannot be parsed they are reset to "{}" and the new value
     * is not kept. Under org.json put, a null value removes the key.
     */
    private void putAttribute(String key, String value) {
        try {
            JSONObject obj = new JSONObject(getAttributes());
            obj.put(key, value);
            attributes = obj.toString();
        } catch (JSONException e) {
            attributes = "{}";
        }
    }

    public String getImLinkUrl() {
        return getImAttrbutes("im_linkUrl");
    }

    public void setImLinkUrl(String linkUrl) {
        putAttribute("im_linkUrl", linkUrl);
    }

    public void setImReadtype(String readtype) {
        putAttribute("im_readtype", readtype);
    }

    // "ucp_recall", "im_friendVerify" ...
    public String getImSysSubtype() {
        return getImAttrbutes("im_sysSubtype");
    }

    // "agree" ...
    public String getImFriendVerifyCommand() {
        return getImAttrbutes("im_friendVerifyCommand");
    }

    // "app" for app component messages
    public String getImUnReadStyle() {
        return getImAttrbutes("im_unReadStyle");
    }

    // address "u:<id>" of the member who spoke in a group
    public String getImSpeakerId() {
        return getImAttrbutes("im_speakerId");
    }

    public String getImSpeakerName() {
        return getImAttrbutes("im_speakerName");
    }

    public String getImFileId() {
        return getImAttrbutes("im_fileId");
    }

    public String getImFileResId() {
        return getImAttrbutes("im_fileResId");
    }

    // ---- content parts

    public ChatPhoto getChatPhoto() {
        return readPart(ChatPhoto.class);
    }

    public void setChatPhoto(ChatPhoto chatPhoto) {
        setPart(chatPhoto);
    }

    public ChatSound getChatSound() {
        return readPart(ChatSound.class);
    }

    public void setChatSound(ChatSound chatSound) {
        setPart(chatSound);
    }

    public ChatDocument getChatDocument() {
        return readPart(ChatDocument.class);
    }

    public ChatPosition getChatPosition() {
        return readPart(ChatPosition.class);
    }

    public void setChatPosition(ChatPosition chatPosition) {
        setPart(chatPosition);
    }

    public ChatVideo getChatVideo() {
        return readPart(ChatVideo.class);
    }

    public void setChatVideo(ChatVideo chatVideo) {
        setPart(chatVideo);
    }

    public ChatLink getChatLink() {
        return readPart(ChatLink.class);
    }

    // never null for a news message
    public ChatNews getChatNews() {
        ChatNews news = readPart(ChatNews.class);
        // The fallback ChatNews is new on each call, is not passed to bindChat and is not cached
        // in part, so writeContent will not serialise it.
        return news != null ? news : new ChatNews();
    }

    public ChatMix getChatMix() {
        return readPart(ChatMix.class);
    }

    // Writes the current part back into content; called by the part's setters.
    public void writeContent() {
        // Does nothing until a part has been read or set. After that, content is replaced by the
        // fastjson text of the cached part, so edits made on the part object reach the stored
        // column only through this call.
        if (part != null) {
            content = JSON.toJSONString(part);
        }
    }

    private <T extends ChatPart> T readPart(Class<T> type) {
        // The cache answers only when it already holds the requested type. Asking for another type
        // re-parses content and replaces the cache, so calling getChatPhoto then getChatSound
        // leaves a ChatSound cached.
        if (type.isInstance(part)) {
            return type.cast(part);
        }
        // Plain text messages such as "hello" do not start with "{", so they return null without
        // reaching the parser.
        if (content == null || !content.trim().startsWith("{")) {
            return null;
        }
        T value;
        try {
            value = JSON.parseObject(content, type);
        } catch (RuntimeException e) {
            // Any runtime failure from fastjson yields null and leaves the cache as it was.
            return null;
        }
        if (value != null) {
            // Binding is what lets edits on a part read here flow back into content. A part built
            // elsewhere is bound only when passed to a setChatX method.
            value.bindChat(this);
            part = value;
        }
        return value;
    }

    private void setPart(ChatPart value) {
        part = value;
        // A null part clears content to "" along with the cache, so readPart then returns null for
        // every type.
        if (value == null) {
            content = "";
            return;
        }
        value.bindChat(this);
        // Serialises immediately, so content matches the part as it was when set; later changes
        // reach content through writeContent.
        content = JSON.toJSONString(value);
    }
}
