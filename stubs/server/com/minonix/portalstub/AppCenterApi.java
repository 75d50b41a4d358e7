/*
 * Stand-in portal endpoints for the apps tab: the app centre's app list (logged in and
 * anonymous), its categories with their second-level groups, and the recommended apps.
 * Apps are the "apps" table; categories the "appCategories" table (parentId 0 = top level).
 */
package com.minonix.portalstub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AppCenterApi implements Api {

    @Override
    public void register(PortalServer server, Store store) {
        server.route("/mobile/queryIndexApp.mo", true, req -> appList(server, store, req));
        server.route("/mobile/queryIndexAppAnony.mo", req -> appList(server, store, req));

        server.route("/mobile/queryAppCategory.mo", req -> {
            JSONArray data = new JSONArray();
            for (JSONObject row : sorted(store.findAll("appCategories", "parentId", req.longParam("parentId", 0)))) {
                JSONObject category = new JSONObject(true);
                category.put("categoryId", row.getLong("id"));
                category.put("name", row.getString("name"));
                category.put("sort", row.getIntValue("sort"));
                JSONArray seconds = new JSONArray();
                for (JSONObject child : sorted(store.findAll("appCategories", "parentId", row.get("id")))) {
                    JSONObject second = new JSONObject(true);
                    second.put("secondCategoryId", child.getLong("id"));
                    second.put("name", child.getString("name"));
                    second.put("sort", child.getIntValue("sort"));
                    seconds.add(second);
                }
                category.put("secondCategorys", seconds);
                data.add(category);
            }
            return PortalServer.ok(data);
        });

        server.route("/mobile/recommondUserApp.mo", true, req -> recommended(server, store, req, false));
        server.route("/mobile/recommondAnonyApp.mo", req -> recommended(server, store, req, true));
    }

    // every app by sort; pageSize 0 means all from beginIndex
    private static JSONObject appList(PortalServer server, Store store, Request req) {
        List<JSONObject> apps = sorted(new ArrayList<>(store.table("apps")));
        int begin = (int) Math.min(apps.size(), Math.max(0, req.longParam("beginIndex", 0)));
        int size = req.intParam("pageSize", 0);
        int end = size <= 0 ? apps.size() : Math.min(apps.size(), begin + size);
        JSONArray ranks = new JSONArray();
        for (JSONObject app : apps.subList(begin, end)) {
            ranks.add(AppApi.appRecord(server, app));
        }
        JSONObject data = new JSONObject(true);
        data.put("ranks", ranks);
        data.put("total", apps.size());
        return PortalServer.ok(data);
    }

    // the listed apps with a recommend rank, best first, at most count; guests only get the
    // apps they may open (auth types 2, 3, 5)
    private static JSONObject recommended(PortalServer server, Store store, Request req, boolean anonymous) {
        List<JSONObject> apps = new ArrayList<>();
        for (JSONObject app : store.table("apps")) {
            int auth = app.getIntValue("authType");
            if (app.getIntValue("recommend") > 0 && app.getIntValue("canEnter") == 1
                    && (!anonymous || auth == 2 || auth == 3 || auth == 5)) {
                apps.add(app);
            }
        }
        apps.sort(Comparator.comparingInt(a -> a.getIntValue("recommend")));
        int count = req.intParam("count", 8);
        JSONArray list = new JSONArray();
        for (JSONObject app : apps.subList(0, Math.min(count, apps.size()))) {
            list.add(AppApi.appRecord(server, app));
        }
        JSONObject data = new JSONObject(true);
        data.put("appVOslist", list);
        return PortalServer.ok(data);
    }

    private static List<JSONObject> sorted(List<JSONObject> rows) {
        rows.sort(Comparator.comparingInt(a -> a.getIntValue("sort")));
        return rows;
    }
}
