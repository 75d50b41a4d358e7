/*
 * Stand-in portal endpoints for "mine": client update check and download, bound devices
 * (list, unbind), message settings, e-mail warning, phone binding with an SMS code it checks,
 * password change, feedback upload, self-defined attribute types, face data, and the web pages the
 * mine screens show. Tables: userDevices, msgConfigs, smsCodes, feedbacks, userAttributes,
 * facePhotos; object appVersion.
 */
package com.minonix.portalstub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;

public class MineApi implements Api {

    private final Random random = new Random();

    @Override
    public void register(PortalServer server, Store store) {
        // ---- client version

        server.route("/mobile/checkForUpdateApp.mo", req -> {
            JSONObject latest = store.object("appVersion");
            String newVersion = latest.getString("newVersion");
            JSONObject data = new JSONObject(true);
            if (newVersion != null && compareVersions(newVersion, req.param("version", "")) > 0) {
                JSONObject version = new JSONObject(true);
                version.put("newVersion", newVersion);
                version.put("downloadUrl", server.getBaseUrl() + "/mobile/downloadApk.mo");
                data.put("version", version);
            } else {
                data.put("version", "");
            }
            return PortalServer.ok(data);
        });

        server.route("/mobile/downloadApk.mo", req -> {
            JSONObject latest = store.object("appVersion");
            // The body is only the UTF-8 text "iPortal " followed by the stored version, sent with
            // the Android package content type, so the download cannot be installed, unlike the
            // real portal's download, which serves the client package itself.
            byte[] apk = ("iPortal " + latest.getString("newVersion")).getBytes(StandardCharsets.UTF_8);
            return Reply.bytes("application/vnd.android.package-archive", apk);
        });

        // ---- devices

        server.route("/mobile/queryUserDevice.mo", true, req -> {
            long userId = req.userId();
            String serialNo = req.param("serialNo", "");
            // the device asking is the one in use: it is recorded when it is not yet
            JSONObject current = null;
            for (JSONObject d : store.findAll("userDevices", "userId", userId)) {
                if (serialNo.equals(d.getString("serialNo"))) {
                    current = d;
                }
            }
            if (current == null && serialNo.length() > 0) {
                current = new JSONObject(true);
                current.put("userId", userId);
                current.put("serialNo", serialNo);
                current.put("name", "Android 手机");
                current.put("deviceName", "android");
                current.put("valid", "1");
                store.add("userDevices", current);
            }
            if (current != null) {
                current.put("lastLoginTime", System.currentTimeMillis());
            }
            JSONArray list = new JSONArray();
            for (JSONObject d : store.findAll("userDevices", "userId", userId)) {
                JSONObject row = new JSONObject(true);
                row.put("id", String.valueOf(d.get("id")));
                row.put("name", d.getString("name"));
                row.put("deviceName", d.getString("deviceName"));
                row.put("lastLoginTime", d.getLongValue("lastLoginTime"));
                row.put("current", d == current ? "1" : "0");
                row.put("valid", d.getString("valid"));
                list.add(row);
            }
            return PortalServer.ok(list);
        });

        server.route("/mobile/deleteUserDevice.mo", true, req -> {
            JSONObject device = store.get("userDevices", req.param("deviceId", ""));
            if (device == null || !Store.same(device.get("userId"), req.userId())) {
                return PortalServer.fail("设备不存在");
            }
            if (Store.same(device.get("serialNo"), req.param("serialNo"))) {
                return PortalServer.fail("不能解绑当前设备");
            }
            store.delete("userDevices", "id", device.get("id"));
            return PortalServer.ok();
        });

        // ---- message settings

        server.route("/mobile/getMsgConfig.mo", true, req -> {
            JSONObject c = msgConfig(store, req.userId());
            JSONObject data = new JSONObject(true);
            data.put("isOnlyReceiveFriendMsg", c.getString("isOnlyReceiveFriendMsg"));
            data.put("isReceivePushMsg", c.getString("isReceivePushMsg"));
            data.put("isVoiceAlert", c.getString("isVoiceAlert"));
            return PortalServer.ok(data);
        });

        server.route("/mobile/getEmailWarn.mo", true, req -> {
            JSONObject data = new JSONObject(true);
            data.put("emailWarn", msgConfig(store, req.userId()).getString("emailWarn"));
            return PortalServer.ok(data);
        });

        server.route("/mobile/saveEmailWarn.mo", true, req -> {
            if (!"emailWarn".equals(req.param("act"))) {
                return PortalServer.fail("参数错误");
            }
            return setFlag(store, req, "type", "emailWarn");
        });

        server.route("/mobile/setOnlyReceiveFriendMsg.mo", true,
                req -> setFlag(store, req, "isOnlyReceiveFriendMsg", "isOnlyReceiveFriendMsg"));
        server.route("/mobile/setIsReceivePushMsg.mo", true,
                req -> setFlag(store, req, "isReceivePushMsg", "isReceivePushMsg"));
        server.route("/mobile/setPushIsVoiceAlert.mo", true,
                req -> setFlag(store, req, "pushIsVoiceAlert", "isVoiceAlert"));

        // ---- phone binding

        server.route("/mobile/sudaSendValidateCode.mo", req -> {
            String phone = req.param("mobilePhone", "").trim();
            if (!phone.matches("1\\d{10}")) {
                return PortalServer.fail("手机号格式不正确");
            }
            int status = req.intParam("status", 0);
            JSONObject owner = store.find("users", "mobile", phone);
            if (status == 0 && owner != null) {
                return PortalServer.fail("该手机号已被绑定");
            }
            if (status == 1 && owner == null) {
                return PortalServer.fail("该手机号未绑定");
            }
            // the SMS: the code is kept for the check (tests read it from the table)
            store.delete("smsCodes", "mobilePhone", phone);
            JSONObject row = new JSONObject(true);
            row.put("mobilePhone", phone);
            row.put("status", status);
            row.put("code", String.format("%06d", random.nextInt(1000000)));
            row.put("time", System.currentTimeMillis());
            store.add("smsCodes", row);
            return PortalServer.ok();
        });

        server.route("/mobile/sudaBindOrCancelUserPhone.mo", true, req -> {
            String phone = req.param("mobilePhone", "").trim();
            String type = req.param("type", "");
            int status = "cancelBindPhone".equals(type) ? 1 : 0;
            JSONObject sms = store.find("smsCodes", "mobilePhone", phone);
            if (sms == null || sms.getIntValue("status") != status
                    || !sms.getString("code").equals(req.param("code", "").trim())) {
                return PortalServer.fail("验证码错误");
            }
            JSONObject user = store.get("users", req.userId());
            if ("bindPhone".equals(type)) {
                user.put("mobile", phone);
            } else if ("cancelBindPhone".equals(type)) {
                if (!phone.equals(user.getString("mobile"))) {
                    return PortalServer.fail("该手机号不是您绑定的手机号");
                }
                user.put("mobile", "");
            } else {
                return PortalServer.fail("参数错误");
            }
            store.delete("smsCodes", "mobilePhone", phone);
            return PortalServer.ok();
        });

        // ---- password

        server.route("/mobile/sudaChangePsw.mo", true, req -> {
            JSONObject user = store.get("users", req.userId());
            String newPassword = req.param("newpassword", "");
            if (!user.getString("password").equals(req.param("password", ""))) {
                return PortalServer.fail("原密码错误");
            }
            if (newPassword.length() < 6) {
                return PortalServer.fail("新密码不能少于6位");
            }
            user.put("password", newPassword);
            return PortalServer.ok();
        });

        // ---- feedback

        server.route("/mobile/createFeedBack.mo", true, req -> {
            String content = req.param("content", "").trim();
            if (content.isEmpty()) {
                return PortalServer.fail("内容不能为空");
            }
            JSONObject row = new JSONObject(true);
            row.put("userId", req.userId());
            row.put("content", content);
            for (String key : new String[]{"mobilePhone", "wechat", "qq", "email"}) {
                if (req.param(key) != null) {
                    row.put(key, req.param(key));
                }
            }
            // the pictures come as one zip, whatever the form field is named
            List<Request.Upload> files = req.files();
            if (!files.isEmpty()) {
                Request.Upload zip = files.get(0);
                row.put("fileName", zip.name);
                row.put("fileSize", zip.bytes.length);
                row.put("fileUrl", server.store(zip));
            }
            row.put("imageUrls", req.param("imageUrls", "[]"));
            row.put("time", System.currentTimeMillis());
            store.add("feedbacks", row);
            return PortalServer.ok();
        });

        // ---- self-defined attribute types

        server.route("/mobile/addUserSelfDefinAttribute.mo", true, req -> {
            String type = req.param("type", "");
            String value = req.param("value", "").trim();
            if (value.isEmpty()) {
                return PortalServer.fail("请输入类别名称");
            }
            for (JSONObject a : store.findAll("userAttributes", "userId", req.userId())) {
                if (type.equals(a.getString("type")) && value.equals(a.getString("value"))) {
                    return PortalServer.fail("类别名称已经存在");
                }
            }
            JSONObject row = new JSONObject(true);
            row.put("userId", req.userId());
            row.put("type", type);
            row.put("value", value);
            store.add("userAttributes", row);
            return PortalServer.ok();
        });

        server.route("/mobile/deleteSelfDefinAttributeType.mo", true, req -> {
            String type = req.param("type", "");
            String value = req.param("value", "");
            for (JSONObject a : store.findAll("userAttributes", "userId", req.userId())) {
                if (type.equals(a.getString("type")) && value.equals(a.getString("value"))) {
                    store.delete("userAttributes", "id", a.get("id"));
                    return PortalServer.ok();
                }
            }
            return PortalServer.fail("类别不存在");
        });

        // ---- face data (answers in the face system's own shape)

        server.route("/mobile/byauDeletePhoto.mo", req -> {
            JSONObject o = new JSONObject(true);
            if (req.userId() == null) {
                o.put("resultCode", "0");
                o.put("errorMsg", "请先登录");
            } else if (store.delete("facePhotos", "userId", req.userId()) > 0) {
                o.put("resultCode", "1");
                o.put("errorMsg", "人脸数据已删除");
            } else {
                o.put("resultCode", "0");
                o.put("errorMsg", "没有人脸数据");
            }
            return o;
        });

        // ---- web pages of the mine screens

        page(server, "/mobile/appAboutUs.mo", "关于我们", "校园门户客户端 2.0.8");
        page(server, "/mobile/appHelp.mo", "帮助", "登录后可在“我的”中设置手势密码、换肤和消息提醒。");
        page(server, "/mobile/appShare.mo", "分享应用", "扫描二维码下载客户端");
        page(server, "/mobile/jluzhChangePassword.mo", "修改密码", "请在统一身份认证中修改密码。");
        page(server, "/mobile/changePsw.mo", "修改密码", "请在统一身份认证中修改密码。");
        page(server, "/mobile/getForgetPassURLForApk.mo", "忘记密码", "请携带证件到信息中心重置密码。");
        page(server, "/mobile/luasFindPassWord.mo", "账号安全", "请按页面提示完成验证。");
        page(server, "/mobile/editLoginInfo.mo", "编辑登录信息", "请在此修改您的登录信息。");
        page(server, "/_s2/07/eb/c29a2027/pagem.psp", "人脸识别服务协议", "人脸数据仅用于进入校园和图书馆时的身份核验，您可随时删除人脸数据。");
        server.route("/mobile/getAppClientConfig.mo", req -> {
            String key = req.param("key", "");
            String text = "bindPhone".equals(key) ? "绑定手机后可用手机号登录和找回密码。"
                    : "myqrcode".equals(key) ? "我的二维码" : key;
            return html(text, text);
        });
    }

    private static void page(PortalServer server, String path, String title, String text) {
        server.route(path, req -> html(title, text));
    }

    private static Reply html(String title, String text) {
        return Reply.text("text/html;charset=UTF-8", "<html><head><meta charset='utf-8'><title>"
                + title + "</title></head><body><p>" + text + "</p></body></html>");
    }

    /** The user's message settings row, made with the defaults when there is none. */
    private static JSONObject msgConfig(Store store, long userId) {
        JSONObject c = store.find("msgConfigs", "userId", userId);
        if (c == null) {
            c = new JSONObject(true);
            c.put("userId", userId);
            c.put("isOnlyReceiveFriendMsg", "0");
            c.put("isReceivePushMsg", "1");
            c.put("isVoiceAlert", "1");
            c.put("emailWarn", "0");
            store.add("msgConfigs", c);
        }
        return c;
    }

    /** Sets one 0/1 message setting from a param. */
    private static Object setFlag(Store store, Request req, String param, String field) {
        String value = req.param(param, "").trim();
        if (!"0".equals(value) && !"1".equals(value)) {
            return PortalServer.fail("参数错误");
        }
        msgConfig(store, req.userId()).put(field, value);
        return PortalServer.ok();
    }

    /** Compares dotted version numbers ("2.0.9" > "2.0.8"). */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0;
            int q = i < y.length ? parse(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
