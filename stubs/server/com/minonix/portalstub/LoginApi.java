/*
 * Stand-in portal endpoints for the start: client config, login (password checked, session cookie),
 * load a user, crash-log upload and visit statistics.
 */
package com.minonix.portalstub;

import com.alibaba.fastjson.JSONObject;

public class LoginApi implements Api {

    @Override
    public void register(PortalServer server, Store store) {
        server.route("/mobile/getClientConfig.mo", req -> {
            JSONObject data = new JSONObject(true);
            data.putAll(store.object("clientConfig"));
            return PortalServer.ok(data);
        });

        server.route("/mobile/login.mo", req -> {
            String loginName = req.param("loginName", "").trim();
            String password = req.param("password", "");
            JSONObject user = store.find("users", "loginName", loginName);
            if (user == null || !password.equals(user.getString("password"))) {
                return PortalServer.fail("用户名或密码错误");
            }
            store.logout(req.token());
            String token = store.login(user.getLongValue("id"));
            req.addResponseHeader("Set-Cookie", "JSESSIONID=" + token + "; Path=/");
            return PortalServer.ok(Store.publicUser(user));
        });

        server.route("/mobile/loadUser.mo", true, req -> {
            JSONObject user = store.get("users", req.param("userId", "").trim());
            if (user == null) {
                return PortalServer.fail("用户不存在");
            }
            return PortalServer.ok(Store.publicUser(user));
        });

        server.route("/mobile/saveErrorLog.mo", req -> {
            String remark = req.param("remark", "");
            if (remark.trim().isEmpty()) {
                return PortalServer.fail("日志内容为空");
            }
            JSONObject row = new JSONObject(true);
            row.put("userId", req.userId());
            row.put("remark", remark);
            row.put("time", System.currentTimeMillis());
            store.add("errorLogs", row);
            return PortalServer.ok();
        });

        server.route("/mobile/saveVistitStatistic.mo", req -> {
            JSONObject row = new JSONObject(true);
            for (String key : new String[]{"userId", "mobileId", "netType", "appId", "mobileType",
                    "screenSize", "clientVersion"}) {
                row.put(key, req.param(key));
            }
            row.put("time", System.currentTimeMillis());
            store.add("visits", row);
            return PortalServer.ok();
        });
    }
}
