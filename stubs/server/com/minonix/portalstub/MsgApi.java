/*
 * Stand-in portal endpoints for messages and contacts: the conversation list (derived
 * from the stored chat messages), session delete and read, friends and friend groups (list with a
 * version, move, blacklist, delete, remark, add, check), user remarks, the user's chat groups,
 * role and department, the message-box icon, undealt affairs and push feedback. Also the chat
 * server's routing of chat messages (see chat()).
 */
package com.minonix.portalstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class MsgApi implements Api {

    static final long BLACKLIST = -10;
    static final long MY_FRIENDS = -1;
    /** xmppType of the command telling a user's other sessions that a conversation was deleted. */
    static final int CMD_SESSION_DELETED = 2;

    private Store store;
    private ChatServer chat;

    @Override
    public void register(PortalServer server, Store store) {
        this.store = store;
        this.chat = server.chat();
        chat.addStanzaHandler(this::chatMessage);

        // ---- conversations
        server.route("/mobile/querySession.mo", true, req -> PortalServer.ok(sessions(req.user().getLongValue("id"))));

        server.route("/mobile/deleteSession.mo", true, req -> {
            long me = req.user().getLongValue("id");
            String targetId = req.param("targetId", "");
            if (!("u:" + me).equals(req.param("ownerId")) || targetId.isEmpty()) {
                return PortalServer.fail("参数错误");
            }
            sessionState(me, targetId).put("deleteTime", System.currentTimeMillis());
            // the user's other sessions drop it too
            JSONObject cmd = new JSONObject(true);
            cmd.put("id", UUID.randomUUID().toString());
            cmd.put("from", "b:0");
            cmd.put("to", "u:" + me);
            cmd.put("content", JSON.toJSONString(Collections.singletonMap("targetId", targetId)));
            cmd.put("timeStamp", System.currentTimeMillis());
            chat.deliver(me, "<message type='headline' id='" + cmd.getString("id") + "'><body>"
                    + ChatServer.escape(cmd.toJSONString()) + "</body><xmppType>" + CMD_SESSION_DELETED
                    + "</xmppType></message>");
            return PortalServer.ok();
        });

        server.route("/mobile/setSessionRead.mo", true, req -> {
            long me = req.user().getLongValue("id");
            String targetId = req.param("targetId", "");
            if (targetId.isEmpty()) {
                return PortalServer.fail("参数错误");
            }
            sessionState(me, targetId).put("readTime", System.currentTimeMillis());
            return PortalServer.ok();
        });

        server.route("/mobile/pushFeedback.mo", true, req -> {
            JSONObject row = new JSONObject(true);
            row.put("userId", req.userId());
            row.put("extras", req.param("extras", ""));
            row.put("time", System.currentTimeMillis());
            store.add("pushFeedbacks", row);
            return PortalServer.ok();
        });

        // ---- friends
        server.route("/mobile/queryFriend.mo", true, req -> {
            long me = req.user().getLongValue("id");
            long version = friendVersion(me);
            JSONObject data = new JSONObject(true);
            data.put("version", String.valueOf(version));
            if (String.valueOf(version).equals(req.param("version"))) {
                data.put("changed", false);
                return PortalServer.ok(data);
            }
            data.put("changed", true);
            JSONArray groups = new JSONArray();
            groups.add(group(MY_FRIENDS, "我的好友", 0, true, false));
            for (JSONObject g : store.findAll("friendGroups", "ownerId", me)) {
                groups.add(group(g.getLongValue("id"), g.getString("name"), g.getIntValue("sort"), false, false));
            }
            groups.add(group(BLACKLIST, "黑名单", 9999, true, true));
            data.put("groups", groups);
            JSONArray friends = new JSONArray();
            for (JSONObject f : store.findAll("friends", "ownerId", me)) {
                friends.add(friendJson(f));
            }
            data.put("friends", friends);
            return PortalServer.ok(data);
        });

        server.route("/mobile/checkFriendById.mo", true, req -> {
            JSONObject f = friend(req.user().getLongValue("id"), req.longParam("userId", 0));
            if (f == null) {
                JSONObject no = PortalServer.fail("不是好友");
                no.put("result", "2");
                return no;
            }
            return PortalServer.ok(friendJson(f));
        });

        server.route("/mobile/addFriend.mo", true, req -> {
            long me = req.user().getLongValue("id");
            long userId = req.longParam("userId", 0);
            long groupId = req.longParam("groupId", MY_FRIENDS);
            if (store.get("users", userId) == null || userId == me) {
                return PortalServer.fail("用户不存在");
            }
            if (groupId != MY_FRIENDS && !ownGroup(me, groupId)) {
                return PortalServer.fail("分组不存在");
            }
            JSONObject f = friend(me, userId);
            if (f != null && f.getLongValue("groupId") != BLACKLIST) {
                return PortalServer.fail("你们已经是好友");
            }
            if (f != null) {
                store.delete("friends", "id", f.get("id"));
            }
            JSONObject row = new JSONObject(true);
            row.put("id", store.nextId("friends"));
            row.put("ownerId", me);
            row.put("userId", userId);
            row.put("groupId", groupId);
            row.put("noteName", req.param("noteName", "").trim());
            store.add("friends", row);
            bumpFriendVersion(me);
            return PortalServer.ok(friendJson(row));
        });

        server.route("/mobile/moveFriend.mo", true, req -> {
            long me = req.user().getLongValue("id");
            JSONObject move = JSON.parseObject(req.param("friendMove", "{}"));
            long groupId = move.getLongValue("groupId");
            if (groupId != MY_FRIENDS && groupId != BLACKLIST && !ownGroup(me, groupId)) {
                return PortalServer.fail("分组不存在");
            }
            int n = 0;
            for (Object userId : move.getJSONArray("userId") == null ? new JSONArray() : move.getJSONArray("userId")) {
                JSONObject f = friend(me, Long.parseLong(String.valueOf(userId)));
                if (f != null) {
                    f.put("groupId", groupId);
                    n++;
                }
            }
            if (n == 0) {
                return PortalServer.fail("好友不存在");
            }
            bumpFriendVersion(me);
            return PortalServer.ok();
        });

        server.route("/mobile/moveFriendFromBlacklist.mo", true, req -> {
            long me = req.user().getLongValue("id");
            long groupId = req.longParam("groupId", MY_FRIENDS);
            JSONObject f = friend(me, req.longParam("userId", 0));
            if (f == null || f.getLongValue("groupId") != BLACKLIST) {
                return PortalServer.fail("不在黑名单中");
            }
            if (groupId == BLACKLIST || (groupId != MY_FRIENDS && !ownGroup(me, groupId))) {
                return PortalServer.fail("分组不存在");
            }
            // leaving the blacklist makes a new friend record
            f.put("id", store.nextId("friends"));
            f.put("groupId", groupId);
            bumpFriendVersion(me);
            JSONObject data = new JSONObject(true);
            data.put("friendId", String.valueOf(f.get("id")));
            return PortalServer.ok(data);
        });

        server.route("/mobile/deleteFriend.mo", true, req -> {
            long me = req.user().getLongValue("id");
            JSONObject del = JSON.parseObject(req.param("friendDelete", "{}"));
            int n = 0;
            for (Object userId : del.getJSONArray("userId") == null ? new JSONArray() : del.getJSONArray("userId")) {
                JSONObject f = friend(me, Long.parseLong(String.valueOf(userId)));
                if (f != null) {
                    store.delete("friends", "id", f.get("id"));
                    n++;
                }
            }
            if (n == 0) {
                return PortalServer.fail("好友不存在");
            }
            bumpFriendVersion(me);
            return PortalServer.ok();
        });

        server.route("/mobile/updateFriendById.mo", true, req -> {
            long me = req.user().getLongValue("id");
            JSONObject f = store.get("friends", req.param("friendId", ""));
            if (f == null || f.getLongValue("ownerId") != me) {
                return PortalServer.fail("好友不存在");
            }
            f.put("noteName", req.param("noteName", ""));
            bumpFriendVersion(me);
            return PortalServer.ok();
        });

        server.route("/mobile/addUserRemark.mo", true, req -> {
            long me = req.user().getLongValue("id");
            long userId = req.longParam("userId", 0);
            if (store.get("users", userId) == null) {
                return PortalServer.fail("用户不存在");
            }
            JSONObject row = null;
            for (JSONObject r : store.findAll("userRemarks", "ownerId", me)) {
                if (r.getLongValue("userId") == userId) {
                    row = r;
                }
            }
            if (row == null) {
                row = new JSONObject(true);
                row.put("ownerId", me);
                row.put("userId", userId);
                store.add("userRemarks", row);
            }
            row.put("remark", req.param("remark", ""));
            return PortalServer.ok();
        });

        server.route("/mobile/searchFriendUser.mo", true, req -> {
            long me = req.user().getLongValue("id");
            String keyword = req.param("keyword", "").trim();
            JSONArray list = new JSONArray();
            if (!keyword.isEmpty()) {
                for (JSONObject u : store.table("users")) {
                    if (u.getLongValue("id") != me && (contains(u.getString("userName"), keyword)
                            || contains(u.getString("loginName"), keyword))) {
                        JSONObject o = new JSONObject(true);
                        o.put("id", u.get("id"));
                        o.put("userName", u.get("userName"));
                        o.put("loginName", u.get("loginName"));
                        o.put("orgName", u.get("orgName"));
                        list.add(o);
                    }
                }
            }
            return PortalServer.ok(list);
        });

        // ---- groups (message boxes), roles, affairs
        server.route("/mobile/queryCluster.mo", true, req -> {
            long me = req.user().getLongValue("id");
            JSONArray list = new JSONArray();
            for (JSONObject c : store.table("clusters")) {
                if (members(c).contains(me)) {
                    JSONObject o = new JSONObject(true);
                    o.put("boxId", String.valueOf(c.get("boxId")));
                    o.put("groupName", c.get("groupName"));
                    o.put("masterId", c.get("masterId"));
                    o.put("managers", c.get("managers") == null ? new JSONArray() : c.get("managers"));
                    JSONArray ms = new JSONArray();
                    for (Long id : members(c)) {
                        JSONObject u = store.get("users", id);
                        JSONObject m = new JSONObject(true);
                        m.put("userId", id);
                        m.put("uxId", u.get("uxid"));
                        m.put("userName", u.get("userName"));
                        m.put("pinyin", u.get("loginName"));
                        ms.add(m);
                    }
                    o.put("members", ms);
                    list.add(o);
                }
            }
            return PortalServer.ok(list);
        });

        // roleDepartment.mo (the sending roles): GroupMsgApi

        server.route("/mobile/getMessageBox.mo", req -> {
            if (!"icon".equals(req.param("type"))) {
                // the box itself (DialogApi)
                return DialogApi.box(store, req.param("boxId", ""));
            }
            String name = boxName(req.param("boxId", ""));
            if (name == null) {
                return Reply.json(404, PortalServer.fail("没有这个消息盒子"));
            }
            return Reply.bytes("image/png", icon(name));
        });

        server.route("/mobile/unDealt.mo", true, req -> {
            JSONObject cond = JSON.parseObject(req.param("pagecond", "{}"));
            int begin = cond.getIntValue("begin");
            int length = cond.containsKey("length") ? cond.getIntValue("length") : 30;
            List<JSONObject> all = store.findAll("undealt", "userId", req.user().get("id"));
            JSONArray list = new JSONArray();
            for (int i = begin; i < all.size() && i < begin + length; i++) {
                list.add(all.get(i));
            }
            JSONObject data = new JSONObject(true);
            data.put("total", all.size());
            data.put("list", list);
            return PortalServer.ok(data);
        });
    }

    // ---- chat: routing of chat messages

    /**
     * A chat message from a bound session: <message type='chat'><body>{Message JSON}</body></message>.
     * The sender's address, name and the time are set here; the message is kept for the
     * conversation and history calls and delivered to every online receiver (for "b:<boxId>" each
     * member but the sender), with im_mute=1 for a receiver who muted that conversation.
     */
    private boolean chatMessage(ChatServer.Session s, ChatServer.Element e) {
        if (!e.name.equals("message") || !"chat".equals(e.attr("type")) || e.childText("body") == null) {
            return false;
        }
        JSONObject msg = JSON.parseObject(e.childText("body"));
        String id = msg.getString("id") == null ? e.attr("id") : msg.getString("id");
        // the sender gets the answer the chat screen reads (DialogApi.answer)
        JSONObject refused = DialogApi.refusal(store, s.getUserId(), msg.getString("to"));
        if (refused != null) {
            DialogApi.answer(s, id, refused);
            return true;
        }
        JSONObject kept = route(s, msg);
        DialogApi.answer(s, id, kept == null ? DialogApi.notFound() : DialogApi.sent(kept));
        return true;
    }

    /**
     * Keeps a chat message of the session's user and delivers it; returns the stored message, or
     * null when the target is unknown or the sender is not in its group.
     */
    JSONObject route(ChatServer.Session s, JSONObject msg) {
        JSONObject sender = store.get("users", s.getUserId());
        msg.put("from", "u:" + s.getUserId());
        msg.put("fromName", sender.getString("userName"));
        msg.put("timeStamp", System.currentTimeMillis());
        if (msg.getString("id") == null || msg.getString("id").isEmpty()) {
            msg.put("id", UUID.randomUUID().toString());
        }
        String to = msg.getString("to") == null ? "" : msg.getString("to");
        List<Long> receivers = new ArrayList<>();
        if (to.startsWith("u:")) {
            JSONObject u = store.get("users", to.substring(2));
            if (u == null) {
                return null;
            }
            msg.put("toName", u.getString("userName"));
            receivers.add(u.getLongValue("id"));
        } else if (to.startsWith("b:")) {
            JSONObject c = store.find("clusters", "boxId", to.substring(2));
            if (c == null || !members(c).contains(s.getUserId())) {
                return null;
            }
            msg.put("toName", c.getString("groupName"));
            for (Long id : members(c)) {
                if (id != s.getUserId().longValue()) {
                    receivers.add(id);
                }
            }
        } else {
            return null;
        }
        store.add("chatMessages", msg);
        for (Long id : receivers) {
            JSONObject copy = (JSONObject) msg.clone();
            JSONObject attrs = copy.getJSONObject("attributes") == null ? new JSONObject(true)
                    : (JSONObject) copy.getJSONObject("attributes").clone();
            if (muted(id, to.startsWith("b:") ? to : "u:" + s.getUserId())) {
                attrs.put("im_mute", 1);
            }
            copy.put("attributes", attrs);
            chat.deliver(id, "<message type='chat' id='" + ChatServer.escape(copy.getString("id"))
                    + "' from='" + ChatServer.escape(s.getJid()) + "' to='" + id + "@" + s.getDomain()
                    + "'><body>" + ChatServer.escape(copy.toJSONString()) + "</body></message>");
        }
        return msg;
    }

    // ---- conversations

    /** The user's conversations, newest first, from the stored messages. */
    private JSONArray sessions(long me) {
        String self = "u:" + me;
        Map<String, JSONObject> last = new LinkedHashMap<>();
        Map<String, Integer> unread = new LinkedHashMap<>();
        for (JSONObject m : store.table("chatMessages")) {
            String from = m.getString("from");
            String to = m.getString("to");
            String target;
            if (to.startsWith("b:")) {
                JSONObject c = store.find("clusters", "boxId", to.substring(2));
                if (c == null || !members(c).contains(me)) {
                    continue;
                }
                target = to;
            } else if (to.equals(self)) {
                target = from;
            } else if (from.equals(self)) {
                target = to;
            } else {
                continue;
            }
            JSONObject state = findState(me, target);
            long time = m.getLongValue("timeStamp");
            if (state != null && state.getLongValue("deleteTime") >= time) {
                continue;
            }
            JSONObject old = last.get(target);
            if (old == null || old.getLongValue("timeStamp") <= time) {
                last.put(target, m);
            }
            if (!from.equals(self) && (state == null || state.getLongValue("readTime") < time)) {
                unread.put(target, (unread.containsKey(target) ? unread.get(target) : 0) + 1);
            }
        }
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : last.entrySet()) {
            String target = e.getKey();
            JSONObject row = new JSONObject(true);
            row.put("targetId", target);
            // the system box is named after its last sender, as the app names it when one arrives
            row.put("targetName", target.equals("b:0") ? e.getValue().getString("fromName") : targetName(target));
            // an app's message box ("messageBoxes") is no group
            row.put("isGroup", target.startsWith("b:") && store.find("clusters", "boxId", target.substring(2)) != null ? "1" : "0");
            row.put("timeStamp", e.getValue().getLongValue("timeStamp"));
            row.put("unReadCount", unread.containsKey(target) ? unread.get(target) : 0);
            row.put("lastMessage", e.getValue());
            rows.add(row);
        }
        rows.sort((a, b) -> Long.compare(b.getLongValue("timeStamp"), a.getLongValue("timeStamp")));
        return new JSONArray(new ArrayList<Object>(rows));
    }

    private String targetName(String target) {
        if (target.startsWith("b:")) {
            String name = boxName(target.substring(2));
            return name == null ? target : name;
        }
        JSONObject u = store.get("users", target.substring(2));
        return u == null ? target : u.getString("userName");
    }

    /** The name of a group, or of an app's message box; null when there is neither. */
    private String boxName(String boxId) {
        JSONObject c = store.find("clusters", "boxId", boxId);
        JSONObject box = store.find("messageBoxes", "boxId", boxId);
        return c != null ? c.getString("groupName") : box == null ? null : box.getString("name");
    }

    private JSONObject findState(long me, String target) {
        for (JSONObject s : store.findAll("sessionStates", "ownerId", me)) {
            if (target.equals(s.getString("targetId"))) {
                return s;
            }
        }
        return null;
    }

    private JSONObject sessionState(long me, String target) {
        JSONObject s = findState(me, target);
        if (s == null) {
            s = new JSONObject(true);
            s.put("ownerId", me);
            s.put("targetId", target);
            store.add("sessionStates", s);
        }
        return s;
    }

    private boolean muted(long userId, String target) {
        for (JSONObject m : store.findAll("mutes", "ownerId", userId)) {
            if (target.equals(m.getString("targetId"))) {
                return true;
            }
        }
        return false;
    }

    // ---- friends

    private JSONObject friend(long owner, long userId) {
        for (JSONObject f : store.findAll("friends", "ownerId", owner)) {
            if (f.getLongValue("userId") == userId) {
                return f;
            }
        }
        return null;
    }

    private boolean ownGroup(long owner, long groupId) {
        JSONObject g = store.get("friendGroups", groupId);
        return g != null && g.getLongValue("ownerId") == owner;
    }

    private JSONObject friendJson(JSONObject f) {
        JSONObject u = store.get("users", f.get("userId"));
        JSONObject o = new JSONObject(true);
        o.put("id", f.get("id"));
        o.put("userId", f.get("userId"));
        o.put("groupId", f.get("groupId"));
        o.put("noteName", f.getString("noteName") == null ? "" : f.getString("noteName"));
        o.put("userName", u.get("userName"));
        o.put("loginName", u.get("loginName"));
        o.put("pinyin", u.get("loginName"));
        o.put("iconUrl", u.getString("iconUrl") == null ? "" : u.getString("iconUrl"));
        o.put("hasPhoto", "0");
        o.put("sex", u.get("sex"));
        o.put("mobilePhone", u.get("mobile"));
        o.put("telePhone", "");
        o.put("email", u.get("email"));
        o.put("isActivated", "1");
        return o;
    }

    private static JSONObject group(long id, String name, int sort, boolean system, boolean blackList) {
        JSONObject o = new JSONObject(true);
        o.put("id", id);
        o.put("name", name);
        o.put("sort", sort);
        o.put("system", system);
        o.put("blackList", blackList);
        return o;
    }

    private long friendVersion(long owner) {
        JSONObject v = store.find("friendVersions", "ownerId", owner);
        return v == null ? 1 : v.getLongValue("version");
    }

    private void bumpFriendVersion(long owner) {
        JSONObject v = store.find("friendVersions", "ownerId", owner);
        if (v == null) {
            v = new JSONObject(true);
            v.put("ownerId", owner);
            v.put("version", 1L);
            store.add("friendVersions", v);
        }
        v.put("version", v.getLongValue("version") + 1);
    }

    // ---- helpers

    static List<Long> members(JSONObject cluster) {
        List<Long> ids = new ArrayList<>();
        JSONArray a = cluster.getJSONArray("members");
        if (a != null) {
            for (Object o : a) {
                ids.add(Long.parseLong(String.valueOf(o)));
            }
        }
        return ids;
    }

    private static boolean contains(String s, String part) {
        return s != null && s.contains(part);
    }

    private static byte[] icon(String name) throws java.io.IOException {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x42BFEF ^ (name.hashCode() & 0x3F3F3F)));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
