/*
 * Stand-in portal endpoints for the web apps: an app's details (by id or package name),
 * the pages the web apps load (each app whose installUrl is "/webapp/..." is served a page
 * titled with its name), and points earned for opening an app.
 */
package com.minonix.portalstub;

import com.alibaba.fastjson.JSONObject;

public class AppApi implements Api {

    @Override
    public void register(PortalServer server, Store store) {
        server.route("/mobile/queryAppDetails.mo", req -> {
            JSONObject app = req.param("id") != null
                    ? store.find("apps", "appId", req.param("id").trim())
                    : store.find("apps", "packageName", req.param("packageName", "").trim());
            if (app == null) {
                return PortalServer.fail("应用不存在");
            }
            return PortalServer.ok(appRecord(server, app));
        });

        for (JSONObject app : store.table("apps")) {
            String path = app.getString("installUrl");
            if (path != null && path.startsWith("/webapp/")) {
                server.route(path, req -> Reply.text("text/html;charset=UTF-8", page(app)));
            }
        }

        server.route("/mobile/obtainIntegral.mo", true, req -> {
            JSONObject row = new JSONObject(true);
            row.put("loginName", req.param("loginName"));
            row.put("type", req.intParam("type", 0));
            row.put("appId", req.longParam("appId", 0));
            row.put("score", 1);
            row.put("time", System.currentTimeMillis());
            store.add("integralRecords", row);
            JSONObject reply = new JSONObject(true);
            reply.put("resultCode", "0");
            reply.put("data", "打开应用，积分+1");
            return reply;
        });
    }

    /** The app as the client reads it; a page path becomes an address on this server. */
    public static JSONObject appRecord(PortalServer server, JSONObject app) {
        JSONObject r = new JSONObject(true);
        r.putAll(app);
        String url = app.getString("installUrl");
        if (url != null && url.startsWith("/")) {
            r.put("installUrl", server.getBaseUrl() + url);
        }
        return r;
    }

    private static String page(JSONObject app) {
        String name = app.getString("appName");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + name + "</title></head><body><h3>" + name + "</h3>"
                + "<p>" + app.getString("appName") + " 的页面</p></body></html>";
    }
}
