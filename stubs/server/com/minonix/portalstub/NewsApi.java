/*
 * Stand-in portal endpoints for news: a user's columns and their saving, the sites with
 * their columns (checked = subscribed), the articles of a column, the science site id, and the
 * article favourites. Seeded articles get their pages, attachments, pictures and videos stored as
 * files at start, and their addresses written into the rows.
 * Columns belong to a scope: the news sites (parentId 0) or the sub-sites of the science site
 * (parentId = scienceSiteId); a request names its scope with siteId, none meaning the news.
 */
package com.minonix.portalstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

public class NewsApi implements Api {

    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    private Store store;

    @Override
    public void register(PortalServer server, Store store) {
        this.store = store;
        storeFiles(server);

        server.route("/mobile/sudaScienceQueryNonGlobalSiteId.mo", req ->
                PortalServer.ok(String.valueOf(store.value("scienceSiteId"))));

        server.route("/mobile/queryUserSub.mo", req -> {
            Long userId = req.userId();
            return PortalServer.ok(subscription(userId == null ? 0 : userId, scope(req)));
        });

        server.route("/mobile/saveUserSub.mo", true, req -> {
            JSONArray columns;
            try {
                columns = JSON.parseArray(req.param("subscription", ""));
            } catch (RuntimeException e) {
                columns = null;
            }
            if (columns == null) {
                return PortalServer.fail("订阅内容有误");
            }
            long userId = req.userId();
            String scope = scope(req);
            store.table("newsSubscriptions").removeIf(r -> Store.same(r.get("userId"), userId)
                    && Store.same(r.get("scope"), scope));
            for (int i = 0; i < columns.size(); i++) {
                JSONObject c = columns.getJSONObject(i);
                JSONObject row = new JSONObject(true);
                row.put("userId", userId);
                row.put("scope", scope);
                row.put("sort", i + 1);
                row.put("siteId", c.getLong("siteId"));
                row.put("columnId", c.getLong("columnId"));
                row.put("name", c.getString("name"));
                row.put("navId", c.get("id"));
                store.table("newsSubscriptions").add(row);
            }
            return PortalServer.ok();
        });

        server.route("/mobile/queryAllSiteAndColumn.mo", true, req -> {
            String scope = scope(req);
            List<String> checked = new ArrayList<>();
            for (Object o : subscription(req.userId(), scope)) {
                checked.add(((JSONObject) o).getString("columnId"));
            }
            JSONArray sites = new JSONArray();
            for (JSONObject site : store.findAll("newsSites", "parentId", scope)) {
                JSONArray columns = new JSONArray();
                for (JSONObject column : store.findAll("newsColumns", "siteId", site.get("id"))) {
                    JSONObject c = new JSONObject(true);
                    c.put("columnId", column.getLong("id"));
                    c.put("columnName", column.getString("name"));
                    c.put("isChecked", checked.contains(column.getString("id")));
                    c.put("isChange", column.getIntValue("queryType") == 2);
                    columns.add(c);
                }
                JSONObject s = new JSONObject(true);
                s.put("siteId", site.getLong("id"));
                s.put("siteName", site.getString("name"));
                s.put("columns", columns);
                sites.add(s);
            }
            return PortalServer.ok(sites);
        });

        server.route("/mobile/articlesByColumnId.mo", req -> {
            String columnId = req.param("columnId", "");
            JSONObject column = store.get("newsColumns", columnId);
            if (column == null) {
                return PortalServer.fail("栏目不存在");
            }
            long cursor = req.longParam("rowId", 0);
            int pageSize = req.intParam("pageSize", 10);
            JSONArray pics = new JSONArray();
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject a : store.findAll("newsArticles", "columnId", columnId)) {
                if (a.getBooleanValue("pic")) {
                    pics.add(article(a));
                } else if (a.getLongValue("rowId") > cursor) {
                    rows.add(a);
                }
            }
            rows.sort(Comparator.comparingLong(a -> a.getLongValue("rowId")));
            JSONArray articles = new JSONArray();
            for (JSONObject a : rows.subList(0, Math.min(pageSize, rows.size()))) {
                articles.add(article(a));
            }
            JSONObject data = new JSONObject(true);
            data.put("pics", pics);
            data.put("articles", articles);
            return PortalServer.ok(data);
        });

        server.route("/mobile/addFavoriteArticle.mo", true, req -> {
            long userId = req.userId();
            long articleId = req.longParam("articleId", 0);
            for (JSONObject f : store.findAll("favoriteArticles", "userId", userId)) {
                if (f.getLongValue("articleId") == articleId) {
                    return PortalServer.ok(f);
                }
            }
            String url = req.param("articleUrl", "");
            JSONObject article = store.find("newsArticles", "articleUrl", url);
            JSONObject row = new JSONObject(true);
            row.put("id", store.nextId("favoriteArticles"));
            row.put("userId", userId);
            row.put("articleId", articleId);
            row.put("siteId", req.longParam("siteId", 0));
            row.put("articleUrl", url);
            row.put("articleTitle", req.param("articleTitle", ""));
            row.put("from", article == null ? "" : article.getString("from"));
            row.put("favTime", System.currentTimeMillis());
            store.add("favoriteArticles", row);
            return PortalServer.ok(row);
        });

        server.route("/mobile/queryFavoriteArticle.mo", true, req -> {
            List<JSONObject> rows = store.findAll("favoriteArticles", "userId", req.userId());
            rows.sort(Comparator.comparingLong((JSONObject f) -> f.getLongValue("favTime")).reversed()
                    .thenComparing(Comparator.comparingLong((JSONObject f) -> f.getLongValue("id")).reversed()));
            int begin = Math.min(req.intParam("beginIndex", 0), rows.size());
            int count = req.intParam("rowCount", rows.size());
            return PortalServer.ok(new JSONArray(new ArrayList<>(rows.subList(begin, Math.min(rows.size(), begin + count)))));
        });

        server.route("/mobile/deleteFavoriteArticle.mo", true, req -> {
            long userId = req.userId();
            String id = req.param("id", "");
            boolean removed = store.table("favoriteArticles").removeIf(f -> Store.same(f.get("id"), id)
                    && Store.same(f.get("userId"), userId));
            return removed ? PortalServer.ok() : PortalServer.fail("收藏不存在");
        });
    }

    private static String scope(Request req) {
        String siteId = req.param("siteId", "").trim();
        return siteId.isEmpty() ? "0" : siteId;
    }

    /** The user's saved columns of the scope in order, else the scope's default columns. */
    private JSONArray subscription(Long userId, String scope) {
        JSONArray list = new JSONArray();
        List<JSONObject> saved = new ArrayList<>();
        for (JSONObject r : store.findAll("newsSubscriptions", "scope", scope)) {
            if (Store.same(r.get("userId"), userId)) {
                saved.add(r);
            }
        }
        if (!saved.isEmpty()) {
            saved.sort(Comparator.comparingInt(r -> r.getIntValue("sort")));
            for (JSONObject r : saved) {
                JSONObject column = store.get("newsColumns", r.get("columnId"));
                list.add(column(r.getLong("columnId"), r.getLong("siteId"), r.getString("name"), column));
            }
            return list;
        }
        for (JSONObject site : store.findAll("newsSites", "parentId", scope)) {
            for (JSONObject column : store.findAll("newsColumns", "siteId", site.get("id"))) {
                if (column.getBooleanValue("isDefault")) {
                    list.add(column(column.getLong("id"), column.getLong("siteId"), column.getString("name"), column));
                }
            }
        }
        return list;
    }

    private static JSONObject column(long columnId, long siteId, String name, JSONObject column) {
        JSONObject c = new JSONObject(true);
        c.put("id", columnId);
        c.put("siteId", siteId);
        c.put("columnId", columnId);
        c.put("name", name);
        c.put("queryType", column == null ? 2 : column.getIntValue("queryType"));
        c.put("linkUrl", column == null ? "" : column.getString("linkUrl"));
        return c;
    }

    private JSONObject article(JSONObject a) {
        JSONObject o = new JSONObject(true);
        o.put("id", a.getString("id"));
        o.put("articleUrl", a.getString("articleUrl"));
        o.put("commentCount", "0");
        o.put("from", a.getString("from"));
        o.put("iconUrls", a.getString("iconUrls"));
        o.put("title", a.getString("title"));
        o.put("isSpecialTopic", "0");
        o.put("publishTimestamp", a.getString("publishTimestamp"));
        o.put("rowId", a.getString("rowId"));
        o.put("dateFormat", "yyyy-MM-dd");
        o.put("type", a.getString("type"));
        o.put("videoPath", a.getString("videoPath") == null ? "" : a.getString("videoPath"));
        o.put("content", a.getString("content") == null ? "" : a.getString("content"));
        o.put("visitCount", a.getString("visitCount") == null ? "0" : a.getString("visitCount"));
        return o;
    }

    /** Stores each seeded article's page or attachment, pictures and video, and each link column's page. */
    private void storeFiles(PortalServer server) {
        for (JSONObject a : store.table("newsArticles")) {
            if (a.getString("file") != null) {
                a.put("articleUrl", server.store(a.getString("file"), "application/octet-stream",
                        a.getString("fileText").getBytes(StandardCharsets.UTF_8)));
            } else {
                a.put("articleUrl", server.store("article" + a.getString("id") + ".html", "text/html;charset=UTF-8",
                        html(a.getString("title"), a.getString("page"))));
            }
            JSONArray icons = new JSONArray();
            for (int i = 0; i < a.getIntValue("icons"); i++) {
                icons.add(server.store("pic" + a.getString("id") + "_" + i + ".png", "image/png", PNG));
            }
            a.put("iconUrls", icons.toJSONString());
            if (a.getBooleanValue("video")) {
                a.put("videoPath", server.store("video" + a.getString("id") + ".mp4", "video/mp4", new byte[16]));
            }
        }
        for (JSONObject c : store.table("newsColumns")) {
            if (c.getString("linkPage") != null) {
                c.put("linkUrl", server.store("column" + c.getString("id") + ".html", "text/html;charset=UTF-8",
                        html(c.getString("name"), c.getString("linkPage"))));
            }
        }
    }

    private static byte[] html(String title, String body) {
        return ("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h2>" + title
                + "</h2>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }
}
