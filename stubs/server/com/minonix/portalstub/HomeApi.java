/*
 * Stand-in portal endpoints for the home tab: the default apps with their cards (with and
 * without the navigation bars, anonymous and logged in), the cards that may be added, the
 * other apps of a category (the recommended ones are AppCenterApi's), the home banner articles, the weather tips, the app sign-in code,
 * the browse history, the points centre (balance, wares, exchange, details), and the campus
 * network's session of the Wi-Fi card.
 * Apps with cards carry them in their "component" (seed apps); the cards' pages are served, and
 * their addresses written into the rows at start. "homeDefaults" names the default apps, the
 * built-in cards (widget ids of the "0" entry), the navigation bar and the shortcuts. A user
 * whose row has "locked": true is refused the defaults.
 */
package com.minonix.portalstub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

public class HomeApi implements Api {

    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    private Store store;
    private PortalServer server;

    @Override
    public void register(PortalServer server, Store store) {
        this.store = store;
        this.server = server;
        cardPages();

        server.route("/mobile/getDefaultAppAnony.mo", req -> PortalServer.ok(defaults(false, false)));
        server.route("/mobile/getDefaultApp.mo", true, req -> {
            if (locked(req)) {
                return PortalServer.fail("账号已停用");
            }
            return PortalServer.ok(defaults(true, false));
        });
        server.route("/mobile/anonyDefaultAppInitBottomBar.mo", req -> PortalServer.ok(withBar(false)));
        server.route("/mobile/userDefaultAppInitBottomBar.mo", true, req -> {
            if (locked(req)) {
                return PortalServer.fail("账号已停用");
            }
            return PortalServer.ok(withBar(true));
        });

        server.route("/mobile/componentAppAnonymousApp.mo", req -> PortalServer.ok(cardApps(false)));
        server.route("/mobile/componentApp.mo", true, req -> PortalServer.ok(cardApps(true)));

        server.route("/mobile/otherAnonyApp.mo", req -> otherApps(req));
        server.route("/mobile/otherUserApp.mo", true, req -> otherApps(req));

        // the banner's pictures
        for (JSONObject a : store.table("homeArticles")) {
            String pic = a.getString("picUrl");
            if (pic != null && pic.startsWith("/")) {
                server.route(pic, req -> Reply.bytes("image/png", PNG));
            }
        }
        server.route("/mobile/defaultHomePageArticle.mo", req -> {
            JSONArray data = new JSONArray();
            for (JSONObject a : store.table("homeArticles")) {
                JSONObject row = new JSONObject(true);
                row.putAll(a);
                JSONObject article = store.get("newsArticles", a.get("articleId"));
                row.put("linkUrl", article == null ? "" : article.getString("articleUrl"));
                data.add(row);
            }
            return PortalServer.ok(data);
        });

        server.route("/mobile/headerShowWeatherDays.mo", req -> PortalServer.ok(new JSONArray(new ArrayList<>(store.table("weatherDays")))));

        // apps anyone may open get their code without a session too
        server.route("/mobile/appValidCode.mo", req -> {
            JSONObject app = store.find("apps", "appId", req.param("appId", "").trim());
            if (app == null) {
                return PortalServer.fail("应用不存在");
            }
            if (req.user() == null && !anonymous(app)) {
                return Reply.json(401, PortalServer.fail("请先登录"));
            }
            JSONObject data = new JSONObject(true);
            data.put("validCode", Long.toHexString(Double.doubleToLongBits(Math.random())));
            return PortalServer.ok(data);
        });

        // the campus network's session: online since the portal started
        long started = System.currentTimeMillis();
        server.route("/mobile/wifiUserInfo.mo", req -> {
            JSONObject info = new JSONObject(true);
            info.put("acctstarttime", started);
            JSONObject reply = new JSONObject(true);
            reply.put("reply_code", req.user() == null ? 1 : 0);
            reply.put("userinfo", info);
            return reply;
        });

        server.route("/mobile/queryBrowsingHistory.mo", true, req -> {
            List<JSONObject> rows = store.findAll("browseHistory", "userId", req.userId());
            int begin = Math.max(0, req.intParam("beginIndex", 0));
            int count = Math.max(0, req.intParam("rowCount", 20));
            JSONArray data = new JSONArray();
            for (int i = begin; i < rows.size() && i < begin + count; i++) {
                JSONObject row = new JSONObject(true);
                row.putAll(rows.get(i));
                row.remove("userId");
                JSONObject article = store.get("newsArticles", row.get("articleId"));
                if (article != null && row.getString("articleUrl").isEmpty()) {
                    row.put("articleUrl", article.getString("articleUrl"));
                }
                data.add(row);
            }
            return PortalServer.ok(data);
        });

        server.route("/mobile/queryUserIntegral.mo", true, req -> {
            JSONObject data = new JSONObject(true);
            data.put("score", String.valueOf(balance(req.param("loginName", ""))));
            return points(data);
        });

        server.route("/mobile/queryAllWaresInfo.mo", true, req -> {
            List<JSONObject> wares = new ArrayList<>(store.table("wares"));
            wares.sort(Comparator.comparingInt(w -> w.getIntValue("sort")));
            return points(page(wares, req.intParam("page", 1), req.intParam("rowCount", 20)));
        });

        server.route("/mobile/exchangeWare.mo", true, req -> {
            String loginName = req.param("loginName", "");
            JSONObject ware = store.get("wares", req.param("pointGoodsId", "").trim());
            if (ware == null || ware.getIntValue("enable") != 1) {
                return pointsError("商品不存在");
            }
            int score = ware.getIntValue("score");
            if (balance(loginName) < score) {
                return pointsError("积分不足");
            }
            JSONObject row = new JSONObject(true);
            row.put("loginName", loginName);
            row.put("type", -1);
            row.put("appId", 0);
            row.put("score", -score);
            row.put("time", System.currentTimeMillis());
            row.put("title", "兑换" + ware.getString("name"));
            store.add("integralRecords", row);
            return points("兑换成功，已兑换" + ware.getString("name"));
        });

        server.route("/mobile/queryIntegralDetail.mo", true, req -> {
            List<JSONObject> rows = new ArrayList<>(store.findAll("integralRecords", "loginName", req.param("loginName", "")));
            rows.sort(Comparator.comparingLong(r -> -r.getLongValue("time")));
            return points(page(rows, req.intParam("page", 1), req.intParam("rowCount", 20)));
        });
    }

    // ---- default apps

    private boolean locked(Request req) {
        return req.user() != null && req.user().getBooleanValue("locked");
    }

    private JSONObject homeDefaults() {
        return store.object("homeDefaults");
    }

    /** The "0" entry (built-in cards, with the bars when asked) and the default apps. */
    private JSONArray defaults(boolean loggedIn, boolean bars) {
        JSONArray data = new JSONArray();
        JSONArray widgets = new JSONArray();
        widgets.addAll(homeDefaults().getJSONArray("widgets"));
        if (bars) {
            JSONObject bar = new JSONObject(true);
            bar.put("id", "8");
            bar.put("navigationBar", homeDefaults().getJSONObject("navigationBar"));
            widgets.add(bar);
            JSONObject shortcuts = new JSONObject(true);
            shortcuts.put("id", "9");
            shortcuts.put("functionShortCut", homeDefaults().getJSONArray("shortcuts"));
            widgets.add(shortcuts);
        }
        data.add(builtIn(widgets));
        for (Object id : homeDefaults().getJSONArray("apps")) {
            JSONObject app = store.find("apps", "appId", id);
            if (app != null && (loggedIn || anonymous(app))) {
                data.add(entry(app));
            }
        }
        return data;
    }

    /** An app of the default or card lists: its record with its id as "id" ("0" is the built-in entry). */
    private JSONObject entry(JSONObject app) {
        JSONObject entry = AppApi.appRecord(server, app);
        entry.put("id", app.getString("appId"));
        return entry;
    }

    private JSONObject withBar(boolean loggedIn) {
        JSONObject data = new JSONObject(true);
        data.put("defaultAppList", defaults(loggedIn, true));
        return data;
    }

    private static JSONObject builtIn(JSONArray widgets) {
        JSONObject entry = new JSONObject(true);
        entry.put("id", "0");
        entry.put("orginAppId", "0");
        entry.put("iconUrl", "");
        JSONObject component = new JSONObject(true);
        component.put("widget", widgets);
        entry.put("component", component);
        return entry;
    }

    /** Apps anyone may open (auth types 2, 3 and 5). */
    private static boolean anonymous(JSONObject app) {
        int auth = app.getIntValue("authType");
        return auth == 2 || auth == 3 || auth == 5;
    }

    /** Every card that may be on the home page: the built-in ones and those of the apps. */
    private JSONArray cardApps(boolean loggedIn) {
        JSONArray data = new JSONArray();
        data.add(builtIn(homeDefaults().getJSONArray("widgets")));
        for (JSONObject app : store.table("apps")) {
            if (app.get("component") != null && (loggedIn || anonymous(app))) {
                data.add(entry(app));
            }
        }
        return data;
    }

    // the apps' card pages, served, and their addresses made absolute in the rows
    private void cardPages() {
        for (JSONObject app : store.table("apps")) {
            JSONObject component = app.getJSONObject("component");
            if (component == null) {
                continue;
            }
            for (Object o : component.getJSONArray("widget")) {
                JSONObject widget = (JSONObject) o;
                String entrance = widget.getString("entrance");
                if (entrance != null && entrance.startsWith("/")) {
                    String name = widget.getString("name");
                    server.route(entrance, req -> Reply.text("text/html;charset=UTF-8",
                            "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name
                                    + "</title></head><body><p>" + name + "</p></body></html>"));
                    widget.put("entrance", server.getBaseUrl() + entrance);
                }
            }
        }
    }

    // ---- app lists

    /** Apps of a category listed in the app centre, in order. */
    private List<JSONObject> listed(String categoryId) {
        List<JSONObject> apps = new ArrayList<>();
        for (JSONObject app : store.table("apps")) {
            if (app.getIntValue("canEnter") == 1
                    && String.valueOf(app.getString("categoryIds")).contains("," + categoryId + ",")) {
                apps.add(app);
            }
        }
        apps.sort(Comparator.comparingInt(a -> a.getIntValue("sort")));
        return apps;
    }

    private JSONObject appList(List<JSONObject> apps, int begin, int count) {
        JSONArray list = new JSONArray();
        for (int i = begin; i < apps.size() && i < begin + count; i++) {
            list.add(AppApi.appRecord(server, apps.get(i)));
        }
        JSONObject data = new JSONObject(true);
        data.put("appVOslist", list);
        return data;
    }

    private JSONObject otherApps(Request req) {
        int size = Math.max(1, req.intParam("pageSize", 10));
        int page = Math.max(1, req.intParam("page", 1));
        return PortalServer.ok(appList(listed(req.param("appCategoryId", "").trim()), (page - 1) * size, size));
    }

    // ---- points

    private int balance(String loginName) {
        int sum = 0;
        for (JSONObject row : store.findAll("integralRecords", "loginName", loginName)) {
            sum += row.getIntValue("score");
        }
        return sum;
    }

    private static JSONArray page(List<JSONObject> rows, int page, int rowCount) {
        int size = Math.max(1, rowCount);
        JSONArray data = new JSONArray();
        for (int i = (Math.max(1, page) - 1) * size; i < rows.size() && data.size() < size; i++) {
            data.add(rows.get(i));
        }
        return data;
    }

    /** The points service's reply: {"resultCode":"0","result":{"data":data}}. */
    private static JSONObject points(Object data) {
        JSONObject result = new JSONObject(true);
        result.put("data", data);
        JSONObject reply = new JSONObject(true);
        reply.put("resultCode", "0");
        reply.put("result", result);
        return reply;
    }

    private static JSONObject pointsError(String message) {
        JSONObject reply = new JSONObject(true);
        reply.put("resultCode", "1");
        reply.put("errorMsg", message);
        return reply;
    }
}
