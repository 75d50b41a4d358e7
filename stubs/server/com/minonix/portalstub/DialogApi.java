/*
 * Stand-in portal endpoints for the one-to-one chat: the chat's files (upload, second
 * upload and check by the file's signature, download by resId, also as "ref:<id>:<resId>"), and a
 * web page to send as a link (/pages/notice.html), the message boxes (with MsgApi's getMessageBox). On the chat server: the answer to each sent
 * chat message (stored and routed by MsgApi; refused for a target who blacklisted the sender or
 * one that does not exist) and the commands (setMessageRead).
 */
package com.minonix.portalstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class DialogApi implements Api {

    // a 1x1 picture
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    static final long BLACKLIST = -10;

    private Store store;

    @Override
    public void register(PortalServer server, Store store) {
        this.store = store;
        server.chat().addStanzaHandler(this::command);

        // ---- history of a conversation, from the messages the chat server kept ("chatMessages")

        server.route("/mobile/queryMsgList.mo", true, req -> {
            String owner = req.param("ownerId", "");
            String target = req.param("targetId", "");
            int count = req.intParam("count", 10);
            String cursor = req.param("messageId", "");
            if (!owner.equals("u:" + req.userId())) {
                return PortalServer.fail("不能查看别人的消息");
            }
            List<JSONObject> all = history(owner, target);
            int from = 0;
            if (!cursor.isEmpty()) {
                from = all.size();
                for (int i = 0; i < all.size(); i++) {
                    if (cursor.equals(all.get(i).getString("id"))) {
                        from = i + 1;
                        break;
                    }
                }
            }
            JSONArray data = new JSONArray();
            for (int i = from; i < all.size() && data.size() < count; i++) {
                data.add(row(all.get(i), owner, target));
            }
            return PortalServer.ok(data);
        });

        server.route("/mobile/deleteMsg.mo", true, req -> {
            String owner = req.param("ownerId", "");
            String messageId = req.param("messageId", "");
            if (!owner.equals("u:" + req.userId())) {
                return PortalServer.fail("不能删除别人的消息");
            }
            if (store.find("chatMessages", "id", messageId) == null) {
                return PortalServer.fail("消息不存在");
            }
            JSONObject row = new JSONObject(true);
            row.put("ownerId", owner);
            row.put("messageId", messageId);
            store.add("deletedMessages", row);
            return PortalServer.ok();
        });

        // whether the user (userId) keeps the caller in the blacklist
        server.route("/mobile/checkBlack.mo", true, req -> {
            long other = req.longParam("userId", 0);
            boolean black = false;
            for (JSONObject f : store.findAll("friends", "ownerId", other)) {
                if (Store.same(f.get("userId"), req.userId()) && f.getLongValue("groupId") == BLACKLIST) {
                    black = true;
                }
            }
            JSONObject data = new JSONObject(true);
            data.put("isBlack", black ? "1" : "0");
            return PortalServer.ok(data);
        });

        // ---- files of chat messages: one row per resId in "msgFiles", the bytes in the store

        server.route("/mobile/msgFileUpload.mo", true, req -> {
            Request.Upload upload = req.file("upload");
            if (upload == null) {
                return PortalServer.fail("没有文件");
            }
            String name = req.param("fileName", upload.name);
            Store.StoredFile file = store.putFile(name, upload.contentType, upload.bytes);
            String thumbId = "";
            String thumb = req.param("thumb", "");
            if (!thumb.isEmpty()) {
                try {
                    byte[] bytes = Base64.getMimeDecoder().decode(thumb);
                    thumbId = addFile(store.putFile("thumb.jpg", "image/jpeg", bytes), "jpg", "", req.userId()).getString("resId");
                } catch (IllegalArgumentException e) {
                    return PortalServer.fail("缩略图格式错误");
                }
            }
            JSONObject row = addFile(file, req.param("format", ""), thumbId, req.userId());
            return PortalServer.ok(ids(row));
        });

        server.route("/mobile/msgFileCheck.mo", true, req -> {
            JSONObject sign = JSON.parseObject(req.param("fileSign", "{}"));
            JSONObject row = store.find("msgFiles", "md5", sign.getString("fullMD5"));
            JSONObject data = new JSONObject(true);
            data.put("resId", row == null ? "" : row.getString("resId"));
            data.put("thumbId", row == null ? "" : row.getString("thumbId"));
            return PortalServer.ok(data);
        });

        server.route("/mobile/msgFileSecondUpload.mo", true, req -> {
            JSONObject sign = JSON.parseObject(req.param("fileSign", "{}"));
            for (JSONObject row : store.findAll("msgFiles", "md5", sign.getString("fullMD5"))) {
                if (row.getString("headMD5").equals(sign.getString("headMD5"))
                        && row.getString("tailMD5").equals(sign.getString("tailMD5"))) {
                    // a new resId for the bytes the server has, under the name and format sent
                    String format = sign.getString("format") == null ? "" : sign.getString("format");
                    JSONObject copy = addFile(store.file(row.getLongValue("fileId")),
                            format.startsWith(".") ? format.substring(1) : format, row.getString("thumbId"), req.userId());
                    copy.put("name", sign.getString("name"));
                    return PortalServer.ok(ids(copy));
                }
            }
            return PortalServer.fail("服务器上没有这个文件");
        });

        // a web page to send as a link: title, description and a first picture
        server.route("/pages/notice.html", req -> Reply.text("text/html;charset=UTF-8",
                "<html><head><title>迎新活动安排</title><meta name=\"description\" content=\"新生报到与迎新晚会的时间地点\">"
                        + "</head><body><img src=\"\"><img src=\"banner.png\"><p>九月一日报到。</p></body></html>"));
        server.route("/pages/banner.png", req -> Reply.bytes("image/png", Base64.getDecoder().decode(PNG)));

        server.route("/mobile/download.mo", req -> {
            String resId = req.param("resId", "");
            // a forwarded file: "ref:<message id>:<resId>"
            if (resId.startsWith("ref:")) {
                resId = resId.substring(resId.lastIndexOf(':') + 1);
            }
            JSONObject row = store.find("msgFiles", "resId", resId);
            Store.StoredFile file = row == null ? null : store.file(row.getLongValue("fileId"));
            if (file == null) {
                return Reply.json(404, PortalServer.fail("文件不存在"));
            }
            return Reply.bytes(file.contentType == null ? "application/octet-stream" : file.contentType, file.bytes);
        });
    }

    // ---- chat: commands, <iq type='set'><command xmlns='iportal:im'>{"method","params"}</command></iq>

    static final String IM = "iportal:im";

    private boolean command(ChatServer.Session s, ChatServer.Element e) {
        ChatServer.Element cmd = e.child("command");
        if (!e.name.equals("iq") || !"set".equals(e.attr("type")) || cmd == null || !IM.equals(cmd.namespace)) {
            return false;
        }
        JSONObject json = JSON.parseObject(cmd.text());
        JSONObject params = json.getJSONObject("params") == null ? new JSONObject() : json.getJSONObject("params");
        if ("setMessageRead".equals(json.getString("method"))) {
            JSONObject row = new JSONObject(true);
            row.put("ownerId", "u:" + s.getUserId());
            row.put("messageId", params.getString("messageId"));
            store.add("readMessages", row);
            answer(s, e.attr("id"), PortalServer.ok());
        } else {
            s.send("<iq type='error' id='" + ChatServer.escape(e.attr("id")) + "'><error type='cancel'>"
                    + "<feature-not-implemented xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
        }
        return true;
    }

    /**
     * A message box as the app reads it (MsgApi's getMessageBox without type=icon): an app's box
     * of "messageBoxes" (boxType "1", its name and attributes such as im_box_showReadALLBtn), or
     * a group (boxType "2").
     */
    static Object box(Store store, String boxId) {
        JSONObject box = store.find("messageBoxes", "boxId", boxId);
        JSONObject data = new JSONObject(true);
        data.put("boxId", boxId);
        if (box != null) {
            data.put("boxType", box.getString("boxType"));
            data.put("name", box.getString("name"));
            data.put("attributes", box.getJSONObject("attributes") == null ? new JSONObject() : box.getJSONObject("attributes"));
            return PortalServer.ok(data);
        }
        JSONObject cluster = store.find("clusters", "boxId", boxId);
        if (cluster != null) {
            data.put("boxType", "2");
            data.put("name", cluster.getString("groupName"));
            data.put("attributes", new JSONObject());
            return PortalServer.ok(data);
        }
        return PortalServer.fail("没有这个消息盒子");
    }

    // ---- chat: the answer to a sent chat message (MsgApi routes it)

    /** The answer refusing a message to a user who keeps the sender in the blacklist, or null. */
    static JSONObject refusal(Store store, long sender, String to) {
        if (to == null || !to.startsWith("u:")) {
            return null;
        }
        for (JSONObject f : store.findAll("friends", "ownerId", to.substring(2))) {
            if (Store.same(f.get("userId"), sender) && f.getLongValue("groupId") == BLACKLIST) {
                JSONObject o = new JSONObject(true);
                o.put("result", "0");
                o.put("code", 20005);
                o.put("reason", "对方已拒收你的消息");
                return o;
            }
        }
        return null;
    }

    /** The answer for a target that does not exist (or a group the sender is not in). */
    static JSONObject notFound() {
        JSONObject o = new JSONObject(true);
        o.put("result", "0");
        o.put("code", 20001);
        o.put("reason", "对方不存在");
        return o;
    }

    /** The answer for a message kept and delivered: its time and id on the server. */
    static JSONObject sent(JSONObject msg) {
        JSONObject o = PortalServer.ok();
        o.put("timeStamp", String.valueOf(msg.getLongValue("timeStamp")));
        o.put("messageid", msg.getString("id"));
        return o;
    }

    /** The server's answer to a message or command of the session: the JSON in an iq result. */
    static void answer(ChatServer.Session s, String id, JSONObject json) {
        s.send("<iq type='result' id='" + ChatServer.escape(id) + "'><answer xmlns='" + IM + "'>"
                + ChatServer.escape(json.toJSONString()) + "</answer></iq>");
    }

    /** The owner's messages with the target, newest first, without those the owner deleted. */
    private List<JSONObject> history(String owner, String target) {
        List<JSONObject> list = new ArrayList<>();
        List<JSONObject> table = store.table("chatMessages");
        // newest first; of the same time, the later kept first
        for (int i = table.size() - 1; i >= 0; i--) {
            JSONObject m = table.get(i);
            String from = m.getString("from");
            String to = m.getString("to");
            boolean mine = (owner.equals(from) && target.equals(to)) || (target.equals(from) && owner.equals(to))
                    || (target.startsWith("b:") && target.equals(to));
            if (mine && !deleted(owner, m.getString("id"))) {
                list.add(m);
            }
        }
        list.sort((a, b) -> Long.compare(b.getLongValue("timeStamp"), a.getLongValue("timeStamp")));
        return list;
    }

    private boolean deleted(String owner, String messageId) {
        for (JSONObject d : store.findAll("deletedMessages", "ownerId", owner)) {
            if (Store.same(d.get("messageId"), messageId)) {
                return true;
            }
        }
        return false;
    }

    /** A message as the history call gives it to the owner. */
    private JSONObject row(JSONObject m, String owner, String target) {
        boolean sent = owner.equals(m.getString("from"));
        JSONObject r = new JSONObject(true);
        r.put("messageId", m.getString("id"));
        r.put("content", m.getString("content"));
        r.put("contentType", String.valueOf(m.getIntValue("contentType")));
        r.put("businessType", String.valueOf(m.getIntValue("businessType")));
        r.put("businessTypeName", m.getString("businessTypeName") == null ? "" : m.getString("businessTypeName"));
        r.put("messageType", m.getIntValue("messageType"));
        r.put("isRecent", sent || isRead(owner, target, m) ? "0" : "1");
        r.put("inout", sent ? "1" : "0");
        r.put("fromUserId", m.getString("from"));
        r.put("toUserId", m.getString("to"));
        r.put("fromName", m.getString("fromName"));
        r.put("toUserName", m.getString("toName"));
        JSONObject attrs = m.getJSONObject("attributes") == null ? new JSONObject(true)
                : (JSONObject) m.getJSONObject("attributes").clone();
        if (target.startsWith("b:")) {
            // who spoke in the group
            attrs.put("im_speakerId", m.getString("from"));
            attrs.put("im_speakerName", m.getString("fromName"));
        }
        r.put("attributes", attrs.toJSONString());
        r.put("contentVersion", m.getIntValue("contentVersion"));
        r.put("timeStamp", String.valueOf(m.getLongValue("timeStamp")));
        return r;
    }

    // read: the conversation was read after it came, or the message itself was marked read
    private boolean isRead(String owner, String target, JSONObject m) {
        long me = Long.parseLong(owner.substring(2));
        for (JSONObject s : store.findAll("sessionStates", "ownerId", me)) {
            if (target.equals(s.getString("targetId")) && s.getLongValue("readTime") >= m.getLongValue("timeStamp")) {
                return true;
            }
        }
        for (JSONObject r : store.findAll("readMessages", "ownerId", owner)) {
            if (Store.same(r.get("messageId"), m.getString("id"))) {
                return true;
            }
        }
        return false;
    }

    private JSONObject addFile(Store.StoredFile file, String format, String thumbId, Long userId) {
        JSONObject row = new JSONObject(true);
        row.put("resId", "r" + store.nextId("msgFiles"));
        row.put("fileId", file.id);
        row.put("name", file.name);
        row.put("format", format);
        row.put("size", file.bytes.length);
        row.put("md5", md5(file.bytes));
        int part = Math.min(1024, file.bytes.length);
        row.put("headMD5", md5(Arrays.copyOfRange(file.bytes, 0, part)));
        row.put("tailMD5", md5(Arrays.copyOfRange(file.bytes, file.bytes.length - part, file.bytes.length)));
        row.put("thumbId", thumbId);
        row.put("ownerId", userId);
        return store.add("msgFiles", row);
    }

    private static JSONObject ids(JSONObject row) {
        JSONObject data = new JSONObject(true);
        data.put("resId", row.getString("resId"));
        data.put("thumbId", row.getString("thumbId"));
        return data;
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
