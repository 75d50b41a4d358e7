/*
 * Stand-in portal endpoints for group messages: the sending roles of a user, the
 * channels of a role, recent receivers, organisation users and departments within a role, and
 * the group messages themselves (list what the user sent, send: the message is stored and every
 * receiver gets a copy in groupMessageCopies). Contents are given URL-encoded, as the app reads
 * them. A receiver of the in-app channel (1) also gets it as a chat message of the system box
 * "b:0" (see deliver); e-mail and SMS are outside services: their copies are only recorded.
 *
 * A role is a row of groupMsgRoles: type "1" = may send as department orgId, type "0" = may send
 * as oneself. A sender domain is (type, id): type 0 = the user id, type 1 = a department id.
 * Addresses are "uc_u:(id)name" (a user), "uc_o:(id)name" (a department, ":r" appended = with
 * its sub-departments), "email:x", "sms:x".
 */
package com.minonix.portalstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GroupMsgApi implements Api {

    static final int MAX_CONTENT = 500;

    private Store store;
    private ChatServer chat;

    @Override
    public void register(PortalServer server, Store store) {
        this.store = store;
        this.chat = server.chat();

        // type "0": may the user send group messages at all; type "1": the roles to choose from
        server.route("/mobile/roleDepartment.mo", true, req -> {
            List<JSONObject> roles = store.findAll("groupMsgRoles", "userId", req.userId());
            if ("0".equals(req.param("type", "0"))) {
                return roles.isEmpty() ? PortalServer.fail("没有群发权限") : PortalServer.ok();
            }
            JSONArray data = new JSONArray();
            for (JSONObject role : roles) {
                JSONObject o = new JSONObject(true);
                if ("1".equals(role.getString("type"))) {
                    JSONObject dept = store.get("departments", role.get("orgId"));
                    o.put("type", "1");
                    o.put("orgId", role.getLong("orgId"));
                    o.put("orgName", dept == null ? "" : dept.getString("name"));
                } else {
                    o.put("type", "0");
                    o.put("orgName", req.user().getString("userName"));
                }
                data.add(o);
            }
            return PortalServer.ok(data);
        });

        server.route("/mobile/fetchPerChannel.mo", true, req -> {
            int type = req.intParam("type", -1);
            long domainId = req.longParam("domainId", 0);
            if (!mayUse(req, type, domainId)) {
                return PortalServer.fail("没有以该身份群发的权限");
            }
            JSONArray data = new JSONArray();
            for (JSONObject ch : channels(type)) {
                JSONObject o = new JSONObject(true);
                o.put("channelId", ch.getIntValue("channelId"));
                o.put("channelName", ch.getString("channelName"));
                data.add(o);
            }
            return PortalServer.ok(data);
        });

        // the receivers the domain sent to lately, newest first: users (type 0), departments (1)
        server.route("/mobile/recentContacts.mo", true, req -> {
            int type = req.intParam("type", -1);
            long id = req.longParam("id", 0);
            if (id == 0 || !mayUse(req, type, id)) {
                return PortalServer.fail("没有以该身份群发的权限");
            }
            String prefix = (type == 0 ? "uc_u:(" : "uc_o:(") + id + ")";
            Map<String, JSONObject> recent = new LinkedHashMap<>();
            for (JSONObject msg : newestFirst(store.table("groupMessages"))) {
                if (!msg.getString("sendAuthor").startsWith(prefix)) {
                    continue;
                }
                for (Object r : msg.getJSONArray("recipients")) {
                    Address a = Address.parse(String.valueOf(r));
                    if (a.id == null || !(a.isUser() || a.isDept())) {
                        continue;
                    }
                    JSONObject row = a.isUser() ? store.get("users", a.id) : store.get("departments", a.id);
                    if (row == null) {
                        continue;
                    }
                    JSONObject o = new JSONObject(true);
                    o.put("id", a.id);
                    o.put("name", row.getString(a.isUser() ? "userName" : "name"));
                    o.put("type", a.isUser() ? 0 : 1);
                    recent.putIfAbsent(a.type + a.id, o);
                }
            }
            return PortalServer.ok(new JSONArray(new ArrayList<Object>(recent.values())));
        });

        // users within the domain (a department and its sub-departments; oneself: everyone)
        server.route("/mobile/queryOrgUser.mo", true, req -> {
            int type = req.intParam("type", -1);
            long ouId = req.longParam("ouId", 0);
            if (!mayUse(req, type, ouId)) {
                return PortalServer.fail("没有以该身份群发的权限");
            }
            String key = req.param("keyWord", "").trim();
            int pageSize = Math.max(1, req.intParam("pageSize", 10));
            int page = Math.max(1, req.intParam("page", 1));
            Set<Long> depts = type == 1 ? subtree(ouId) : null;
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject u : store.table("users")) {
                if (depts != null && !depts.contains(u.getLong("orgId"))) {
                    continue;
                }
                if (!key.isEmpty() && !u.getString("userName").contains(key)
                        && !u.getString("loginName").contains(key)) {
                    continue;
                }
                found.add(u);
            }
            JSONArray data = new JSONArray();
            for (int i = (page - 1) * pageSize; i < Math.min(found.size(), page * pageSize); i++) {
                JSONObject u = found.get(i);
                JSONObject o = new JSONObject(true);
                o.put("userId", u.getLong("id"));
                o.put("userName", u.getString("userName"));
                o.put("headUrl", u.getString("iconUrl"));
                o.put("orgId", u.getLong("orgId"));
                data.add(o);
            }
            return PortalServer.ok(data);
        });

        // one level of the organisation within the domain: without deptId the top (the role's
        // department, or the top departments for oneself), else deptId's sub-departments and users
        server.route("/mobile/queryOrgContact.mo", true, req -> {
            int type = req.intParam("type", -1);
            long ouId = req.longParam("ouId", 0);
            long deptId = req.longParam("deptId", 0);
            if (!mayUse(req, type, ouId)) {
                return PortalServer.fail("没有以该身份群发的权限");
            }
            JSONArray data = new JSONArray();
            if (deptId == 0) {
                for (JSONObject d : store.table("departments")) {
                    if (type == 1 ? d.getLongValue("id") == ouId : d.getLongValue("parentId") == 0) {
                        data.add(deptRow(d));
                    }
                }
                return PortalServer.ok(data);
            }
            if (type == 1 && !subtree(ouId).contains(deptId)) {
                return PortalServer.fail("该部门不在可群发范围内");
            }
            for (JSONObject d : store.findAll("departments", "parentId", deptId)) {
                data.add(deptRow(d));
            }
            for (JSONObject u : store.findAll("users", "orgId", deptId)) {
                JSONObject o = new JSONObject(true);
                o.put("id", u.getLong("id"));
                o.put("name", u.getString("userName"));
                o.put("type", 0);
                o.put("orgId", deptId);
                data.add(o);
            }
            return PortalServer.ok(data);
        });

        server.route("/mobile/groupSend.mo", true, req -> {
            if (req.longParam("opUserId", -1) != req.userId()) {
                return PortalServer.fail("无权操作");
            }
            if ("send".equals(req.param("act"))) {
                return send(req);
            }
            int pageSize = Math.max(1, req.intParam("pageSize", 10));
            int page = Math.max(1, req.intParam("page", 1));
            List<JSONObject> mine = newestFirst(store.findAll("groupMessages", "opUserId", req.userId()));
            JSONArray data = new JSONArray();
            for (int i = (page - 1) * pageSize; i < Math.min(mine.size(), page * pageSize); i++) {
                data.add(message(mine.get(i)));
            }
            return PortalServer.ok(data);
        });
    }

    private JSONObject send(Request req) {
        JSONObject in;
        try {
            in = JSON.parseObject(req.param("sendMessage", ""));
        } catch (JSONException e) {
            in = null;
        }
        if (in == null) {
            return PortalServer.fail("参数错误");
        }
        String author = in.getString("sendAuthor");
        Address from = Address.parse(author == null ? "" : author);
        if (from.id == null || !(from.isUser() || from.isDept())
                || !mayUse(req, from.isUser() ? 0 : 1, from.id)) {
            return PortalServer.fail("没有以该身份群发的权限");
        }
        String content = in.getString("content");
        if (content == null || content.trim().isEmpty()) {
            return PortalServer.fail("请输入群发内容");
        }
        if (content.length() > MAX_CONTENT) {
            return PortalServer.fail("内容过长");
        }
        JSONArray recipients = in.getJSONArray("recipients");
        if (recipients == null || recipients.isEmpty()) {
            return PortalServer.fail("请选择收信人");
        }
        // no channel ticked: the portal's own message only
        JSONArray channels = in.getJSONArray("channels");
        if (channels == null || channels.isEmpty()) {
            channels = new JSONArray();
            channels.add(1);
        }
        Set<Integer> allowed = new LinkedHashSet<>();
        for (JSONObject ch : channels(from.isUser() ? 0 : 1)) {
            allowed.add(ch.getIntValue("channelId"));
        }
        for (Object ch : channels) {
            if (!allowed.contains(Integer.parseInt(String.valueOf(ch)))) {
                return PortalServer.fail("该渠道不可用");
            }
        }

        JSONObject msg = new JSONObject(true);
        msg.put("id", String.valueOf(store.nextId("groupMessages")));
        msg.put("opUserId", req.userId());
        msg.put("sendAuthor", author);
        msg.put("channels", channels);
        msg.put("recipients", recipients);
        msg.put("content", content);
        msg.put("timeStamp", System.currentTimeMillis());
        store.add("groupMessages", msg);

        // every receiver's copy: each user reached once, other addresses as they are
        Set<Object> reached = new LinkedHashSet<>();
        for (Object r : recipients) {
            Address a = Address.parse(String.valueOf(r));
            if (a.isUser() && a.id != null) {
                reached.add(a.id);
            } else if (a.isDept() && a.id != null) {
                Set<Long> depts = new LinkedHashSet<>();
                if (a.cascade) {
                    depts.addAll(subtree(a.id));
                } else {
                    depts.add(a.id);
                }
                for (JSONObject u : store.table("users")) {
                    if (depts.contains(u.getLong("orgId"))) {
                        reached.add(u.getLong("id"));
                    }
                }
            } else {
                reached.add(a.raw);
            }
        }
        for (Object to : reached) {
            JSONObject copy = new JSONObject(true);
            copy.put("messageId", msg.getString("id"));
            copy.put(to instanceof Long ? "userId" : "address", to);
            copy.put("sendAuthor", author);
            copy.put("channels", channels);
            copy.put("content", content);
            copy.put("timeStamp", msg.getLong("timeStamp"));
            copy.put("read", false);
            store.add("groupMessageCopies", copy);
            if (to instanceof Long && channels.contains(1)) {
                deliver((Long) to, author, msg);
            }
        }
        return PortalServer.ok(message(msg));
    }

    /**
     * The in-app channel: a chat message of the system box "b:0" to the user, named after the
     * sender, kept with the chat messages (conversation list, history) and delivered at once when
     * the user is online, as MsgApi routes a chat.
     */
    private void deliver(long userId, String author, JSONObject msg) {
        JSONObject m = new JSONObject(true);
        m.put("id", UUID.randomUUID().toString());
        m.put("from", "b:0");
        m.put("to", "u:" + userId);
        m.put("fromName", author.substring(author.indexOf(')') + 1));
        m.put("toName", store.get("users", userId).getString("userName"));
        m.put("messageType", 0);
        m.put("contentType", 0);
        m.put("content", msg.getString("content"));
        m.put("timeStamp", msg.getLong("timeStamp"));
        m.put("attributes", new JSONObject());
        store.add("chatMessages", m);
        chat.deliver(userId, "<message type='chat' id='" + m.getString("id") + "'><body>"
                + ChatServer.escape(m.toJSONString()) + "</body></message>");
    }

    /** May the logged-in user send as domain (type, id)? */
    private boolean mayUse(Request req, int type, long id) {
        for (JSONObject role : store.findAll("groupMsgRoles", "userId", req.userId())) {
            if (type == 0 && "0".equals(role.getString("type")) && id == req.userId()) {
                return true;
            }
            if (type == 1 && "1".equals(role.getString("type")) && id == role.getLongValue("orgId")) {
                return true;
            }
        }
        return false;
    }

    /** The channels a domain type may use (scope "all", or "org" for departments only). */
    private List<JSONObject> channels(int type) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject ch : store.table("groupMsgChannels")) {
            if ("all".equals(ch.getString("scope")) || type == 1) {
                list.add(ch);
            }
        }
        return list;
    }

    /** The department and all below it. */
    private Set<Long> subtree(long deptId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (JSONObject d : store.table("departments")) {
            if (d.getString("path").contains("/" + deptId + "/")) {
                ids.add(d.getLong("id"));
            }
        }
        return ids;
    }

    private static JSONObject deptRow(JSONObject d) {
        JSONObject o = new JSONObject(true);
        o.put("id", d.getLong("id"));
        o.put("name", d.getString("name"));
        o.put("type", 1);
        return o;
    }

    private static JSONObject message(JSONObject msg) {
        JSONObject o = new JSONObject(true);
        o.put("messageId", msg.getString("id"));
        o.put("channels", msg.getJSONArray("channels"));
        o.put("content", PortalServer.encode(msg.getString("content")));
        o.put("recipients", msg.getJSONArray("recipients"));
        o.put("sendAuthor", msg.getString("sendAuthor"));
        o.put("timeStamp", msg.getLong("timeStamp"));
        return o;
    }

    private static List<JSONObject> newestFirst(List<JSONObject> rows) {
        List<JSONObject> list = new ArrayList<>(rows);
        list.sort(Comparator.comparingLong((JSONObject m) -> m.getLongValue("timeStamp")).reversed());
        return list;
    }

    /** One address of a group message. */
    static class Address {
        String raw;
        String type = "";
        Long id;
        boolean cascade;

        static Address parse(String s) {
            Address a = new Address();
            a.raw = s;
            if (s.endsWith(":r")) {
                a.cascade = true;
                s = s.substring(0, s.length() - 2);
            }
            int colon = s.indexOf(':');
            a.type = colon < 0 ? "" : s.substring(0, colon);
            String rest = s.substring(colon + 1);
            int close = rest.indexOf(')');
            if (rest.startsWith("(") && close > 0) {
                try {
                    a.id = Long.parseLong(rest.substring(1, close));
                } catch (NumberFormatException ignored) {
                }
            }
            return a;
        }

        boolean isUser() {
            return "uc_u".equals(type);
        }

        boolean isDept() {
            return "uc_o".equals(type);
        }
    }
}
