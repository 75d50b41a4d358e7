/*
 * Stand-in portal endpoints for search and the contact directory: the directory download
 * (departments and their people), the remote contact search, the frequent contacts, the article
 * search (over the news articles), the app search (over the apps), the new-style search over all
 * three, and the app store's app detail page data. Every search filters by its keyword.
 */
package com.minonix.portalstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SearchApi implements Api {

    private Store store;
    private PortalServer server;
    private String base;

    @Override
    public void register(PortalServer server, Store store) {
        this.store = store;
        this.server = server;
        this.base = server.getBaseUrl();

        server.route("/mobile/queryContact.mo", true, req -> {
            JSONArray depts = new JSONArray();
            depts.addAll(store.table("departments"));
            JSONArray users = new JSONArray();
            for (JSONObject u : store.table("users")) {
                JSONObject o = new JSONObject(true);
                o.put("id", u.get("id"));
                o.put("loginName", u.getString("loginName"));
                o.put("userName", u.getString("userName"));
                o.put("mobilePhone", u.getString("mobile"));
                if (u.getString("telephone") != null) {
                    o.put("telephone", u.getString("telephone"));
                }
                // the seeded login names are the names' pinyin
                o.put("pinyin", u.getString("loginName"));
                o.put("deptId", u.get("orgId"));
                users.add(o);
            }
            JSONObject data = new JSONObject(true);
            data.put("departments", depts);
            data.put("users", users);
            return PortalServer.ok(data);
        });

        server.route("/mobile/remoteContactSearch.mo", true, req -> {
            String keyword = req.param("keyword", "").trim();
            JSONArray data = new JSONArray();
            for (JSONObject u : contacts(keyword)) {
                JSONObject o = new JSONObject(true);
                o.put("uid", u.getString("id"));
                o.put("uname", u.getString("userName"));
                o.put("oname", deptName(u));
                data.add(o);
            }
            return PortalServer.ok(data);
        });

        server.route("/mobile/favoriteContacts.mo", true, req -> {
            long me = req.userId();
            if ("add".equals(req.param("act"))) {
                JSONObject user = store.get("users", req.param("userId", "").trim());
                if (user == null) {
                    return PortalServer.fail("用户不存在");
                }
                boolean has = false;
                for (JSONObject f : store.findAll("favoriteContacts", "ownerId", me)) {
                    has |= Store.same(f.get("userId"), user.get("id"));
                }
                if (!has) {
                    JSONObject row = new JSONObject(true);
                    row.put("ownerId", me);
                    row.put("userId", user.get("id"));
                    store.table("favoriteContacts").add(row);
                }
            } else {
                return PortalServer.fail("不支持的操作");
            }
            JSONArray data = new JSONArray();
            for (JSONObject f : store.findAll("favoriteContacts", "ownerId", me)) {
                JSONObject user = store.get("users", f.get("userId"));
                JSONObject o = new JSONObject(true);
                o.put("id", f.get("userId"));
                o.put("name", user == null ? "" : user.getString("userName"));
                data.add(o);
            }
            return PortalServer.ok(data);
        });

        server.route("/mobile/searchArticle.mo", req -> {
            String keyword = req.param("keyword", "").trim();
            int page = Math.max(1, req.intParam("pageIndex", 1));
            int rows = Math.max(1, req.intParam("rowCount", 10));
            List<JSONObject> hits = articles(keyword);
            JSONArray articles = new JSONArray();
            for (int i = (page - 1) * rows; i < Math.min(hits.size(), page * rows); i++) {
                JSONObject a = hits.get(i);
                JSONObject o = new JSONObject(true);
                o.put("id", a.getString("id"));
                o.put("articleUrl", a.getString("articleUrl"));
                o.put("from", a.getString("from"));
                o.put("iconUrls", a.getString("iconUrls") == null ? "[]" : a.getString("iconUrls"));
                o.put("title", a.getString("title"));
                o.put("keyword", keyword);
                o.put("publishTimestamp", a.getString("publishTimestamp"));
                o.put("rowId", a.getString("rowId"));
                o.put("commentState", 0);
                o.put("isNeedConfirm", 0);
                o.put("dateFormat", "yyyy-MM-dd");
                articles.add(o);
            }
            JSONObject data = new JSONObject(true);
            data.put("articles", articles);
            return PortalServer.ok(data);
        });

        server.route("/mobile/queryAppsLike.mo", true, req -> appsLike(req.param("name", "")));
        server.route("/mobile/queryAppsLikeAnony.mo", req -> appsLike(req.param("name", "")));

        server.route("/mobile/newIndexSearch.mo", req -> {
            String keyword = req.param("keyword", "").trim();
            String type = req.param("type", "");
            JSONArray all = new JSONArray();
            for (JSONObject a : articles(keyword)) {
                all.add(articleCard(a));
            }
            if (req.user() != null) {
                for (JSONObject u : contacts(keyword)) {
                    all.add(contactCard(u));
                }
            }
            for (JSONObject app : apps(keyword)) {
                all.add(appCard(app));
            }
            JSONArray categories = new JSONArray();
            categories.add(category("全部", ""));
            JSONArray list = new JSONArray();
            String[][] kinds = {{"文章", "article"}, {"个人名录", "contact"}, {"应用", "app"}};
            for (String[] kind : kinds) {
                boolean found = false;
                for (Object o : all) {
                    if (kind[1].equals(((JSONObject) o).getString("type"))) {
                        found = true;
                        if (type.isEmpty() || type.equals(kind[1])) {
                            list.add(o);
                        }
                    }
                }
                if (found) {
                    categories.add(category(kind[0], kind[1]));
                }
            }
            JSONObject data = new JSONObject(true);
            data.put("categories", categories);
            data.put("list", list);
            return PortalServer.ok(data);
        });

        server.route("/mobile/getPortalAppDetail.do", req -> {
            JSONObject detail = store.find("appDetails", "appId", req.param("appVersionId", "").trim());
            if (detail == null) {
                return PortalServer.fail("应用不存在");
            }
            JSONObject data = new JSONObject(true);
            data.put("responsibleDept", detail.getString("responsibleDept"));
            data.put("mobileDescriptionDetail", detail.getString("mobileDescriptionDetail"));
            return PortalServer.ok(data);
        });
    }

    private static boolean has(String value, String keyword) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT));
    }

    /** People whose name, login name or mobile number holds the keyword. */
    private List<JSONObject> contacts(String keyword) {
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject u : store.table("users")) {
            if (has(u.getString("userName"), keyword) || has(u.getString("loginName"), keyword)
                    || has(u.getString("mobile"), keyword)) {
                hits.add(u);
            }
        }
        return hits;
    }

    private String deptName(JSONObject user) {
        JSONObject dept = store.get("departments", user.get("orgId"));
        return dept != null ? dept.getString("name") : user.getString("orgName");
    }

    /** News articles whose title holds the keyword, newest first. */
    private List<JSONObject> articles(String keyword) {
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject a : store.table("newsArticles")) {
            if (has(a.getString("title"), keyword)) {
                hits.add(a);
            }
        }
        hits.sort(Comparator.comparingLong((JSONObject a) -> a.getLongValue("publishTimestamp")).reversed());
        return hits;
    }

    /** Apps whose name holds the keyword. */
    private List<JSONObject> apps(String keyword) {
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject app : store.table("apps")) {
            if (has(app.getString("appName"), keyword)) {
                hits.add(app);
            }
        }
        return hits;
    }

    private JSONObject appsLike(String name) {
        JSONArray data = new JSONArray();
        for (JSONObject app : apps(name.trim())) {
            JSONObject o = AppApi.appRecord(server, app);
            o.put("canEnter", app.getIntValue("canEnter") == 1);
            data.add(o);
        }
        return PortalServer.ok(data);
    }

    private static JSONObject category(String name, String type) {
        JSONObject c = new JSONObject(true);
        c.put("name", name);
        c.put("type", type);
        return c;
    }

    private JSONObject articleCard(JSONObject a) {
        JSONObject o = new JSONObject(true);
        o.put("type", "article");
        o.put("articleTitle", a.getString("title"));
        String content = a.getString("content") != null ? a.getString("content")
                : a.getString("page") == null ? "" : a.getString("page").replaceAll("<[^>]*>", "");
        o.put("articleContent", content);
        JSONObject column = store.get("newsColumns", a.get("columnId"));
        o.put("articleSource", column == null ? "" : column.getString("name"));
        JSONArray icons = a.getString("iconUrls") == null ? new JSONArray() : JSON.parseArray(a.getString("iconUrls"));
        o.put("articleFirstImgPath", icons.isEmpty() ? "" : icons.getString(0));
        o.put("articlePublisherName", a.getString("from"));
        o.put("articlePublishDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date(a.getLongValue("publishTimestamp"))));
        o.put("articleUrl", a.getString("articleUrl"));
        return o;
    }

    private JSONObject contactCard(JSONObject u) {
        JSONObject o = new JSONObject(true);
        o.put("type", "contact");
        o.put("contactName", u.getString("userName"));
        o.put("contactSex", u.getString("sex"));
        o.put("contactOrgName", deptName(u));
        o.put("contactStatus", "teacher".equals(u.getString("userType")) ? "在职" : "在读");
        o.put("contactPhone", u.getString("mobile"));
        o.put("contactEmail", u.getString("email"));
        o.put("contactHeadImgUrl", base + "/mobile/showNormalHeader.mo?userId=" + u.getString("id"));
        return o;
    }

    private JSONObject appCard(JSONObject app) {
        JSONObject detail = store.find("appDetails", "appId", app.get("appId"));
        JSONObject o = new JSONObject(true);
        o.put("type", "app");
        o.put("appTitle", app.getString("appName"));
        o.put("appIconUrl", app.getString("iconUrl") == null ? "" : app.getString("iconUrl"));
        o.put("appPublishTime", detail == null ? "" : detail.getString("publishTime"));
        o.put("appClickNum", detail == null ? "0" : detail.getString("clickNum"));
        o.put("appResponsibleDept", detail == null ? "" : detail.getString("responsibleDept"));
        o.put("appId", app.getString("appId"));
        o.put("appLink", AppApi.appRecord(server, app).getString("installUrl"));
        return o;
    }
}
