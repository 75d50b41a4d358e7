/*
 * Stand-in portal endpoints for a group's files, notices and albums: the files shared in
 * a group (seeded "groupFiles", whose "text" is kept as the file at start, and the files sent to
 * the group's chat; the seeded album photos get plain pictures), notices (create, list,
 * detail page that counts the reader, who has read, delete), albums (create and edit with a
 * cover, list with a "new photos" mark per user, delete) and their photos (list, upload, delete).
 * Only members see a group's things; creating, editing and deleting need the group's master or a
 * manager (a notice may also be deleted by its writer).
 */
package com.minonix.portalstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupApi implements Api {

    private Store store;

    @Override
    public void register(PortalServer server, Store store) {
        this.store = store;
        storeFiles();

        // ---- files

        server.route("/mobile/groupQueryFileList.mo", true, req -> {
            String boxId = req.param("boxId", "");
            if (!isMember(boxId, req.userId())) {
                return PortalServer.fail("不是群成员");
            }
            List<JSONObject> files = new ArrayList<>(store.findAll("groupFiles", "boxId", boxId));
            for (JSONObject m : store.findAll("chatMessages", "to", "b:" + boxId)) {
                if (m.getIntValue("contentType") == 12) {
                    files.add(sentFile(m));
                }
            }
            files.sort((a, b) -> Long.compare(b.getLongValue("createTime"), a.getLongValue("createTime")));
            return PortalServer.ok(new JSONArray(new ArrayList<Object>(files)));
        });

        // ---- notices

        server.route("/mobile/groupQueryNoticeList.mo", true, req -> {
            String boxId = req.param("boxId", "");
            if (!isMember(boxId, req.userId())) {
                return PortalServer.fail("不是群成员");
            }
            List<JSONObject> notices = new ArrayList<>(store.findAll("groupNotices", "boxId", boxId));
            notices.sort((a, b) -> Long.compare(b.getLongValue("createTime"), a.getLongValue("createTime")));
            JSONArray data = new JSONArray();
            for (JSONObject n : notices) {
                JSONObject o = new JSONObject(true);
                o.putAll(n);
                o.remove("readers");
                o.put("createTime", String.valueOf(n.get("createTime")));
                o.put("unReadersCount", unreaders(n).size());
                data.add(o);
            }
            return PortalServer.ok(data);
        });

        server.route("/mobile/groupCreateNotice.mo", true, req -> {
            String boxId = req.param("boxId", "");
            if (!isManager(boxId, req.userId())) {
                return PortalServer.fail("只有群主和管理员可以发公告");
            }
            String subject = req.param("subject", "").trim();
            String content = req.param("content", "").trim();
            if (subject.isEmpty() || content.isEmpty()) {
                return PortalServer.fail("标题和内容不能为空");
            }
            JSONObject n = new JSONObject(true);
            n.put("noticeId", nextId("groupNotices", "noticeId"));
            n.put("boxId", boxId);
            n.put("subject", subject);
            n.put("content", content);
            n.put("isTop", req.intParam("isTop", 0));
            n.put("pictures", req.param("pictures", "[]"));
            n.put("createrId", String.valueOf(req.userId()));
            n.put("createrName", req.user().getString("userName"));
            n.put("createTime", System.currentTimeMillis());
            n.put("readers", new JSONArray());
            store.add("groupNotices", n);
            return PortalServer.ok(n.getString("noticeId"));
        });

        // the notice as a page (opened in a web view); a member who opens it has read it
        server.route("/mobile/groupQueryNoticeDetail.mo", true, req -> {
            JSONObject n = notice(req.param("boxId", ""), req.param("noticeId", ""));
            if (n == null || !isMember(n.getString("boxId"), req.userId())) {
                return Reply.text("text/html;charset=UTF-8", "<html><body><p>公告不存在</p></body></html>");
            }
            if (!hasRead(n, req.userId())) {
                n.getJSONArray("readers").add(req.userId());
            }
            StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>")
                    .append(ChatServer.escape(n.getString("subject"))).append("</title></head><body><h3>")
                    .append(ChatServer.escape(n.getString("subject"))).append("</h3><p>")
                    .append(ChatServer.escape(n.getString("content"))).append("</p>");
            JSONArray pictures = JSON.parseArray(n.getString("pictures"));
            for (int i = 0; pictures != null && i < pictures.size(); i++) {
                JSONObject pic = JSON.parseObject(pictures.getJSONObject(i).getString("pic"));
                html.append("<img src=\"download.mo?resId=").append(PortalServer.encode(pic.getString("resId")))
                        .append("\">");
            }
            return Reply.text("text/html;charset=UTF-8", html.append("</body></html>").toString());
        });

        server.route("/mobile/groupQueryNoticeRead.mo", true, req -> {
            JSONObject n = notice(req.param("boxId", ""), req.param("noticeId", ""));
            if (n == null || !isMember(n.getString("boxId"), req.userId())) {
                return PortalServer.fail("公告不存在");
            }
            JSONObject data = new JSONObject(true);
            JSONArray readers = new JSONArray();
            for (Object id : n.getJSONArray("readers")) {
                readers.add(member(Long.parseLong(String.valueOf(id))));
            }
            JSONArray unreaders = new JSONArray();
            for (Long id : unreaders(n)) {
                unreaders.add(member(id));
            }
            data.put("readers", readers);
            data.put("unReaders", unreaders);
            return PortalServer.ok(data);
        });

        server.route("/mobile/groupDeleteNotice.mo", true, req -> {
            JSONObject n = notice(req.param("boxId", ""), req.param("noticeId", ""));
            if (n == null) {
                return PortalServer.fail("公告不存在");
            }
            if (!isManager(n.getString("boxId"), req.userId())
                    && !String.valueOf(req.userId()).equals(n.getString("createrId"))) {
                return PortalServer.fail("没有删除权限");
            }
            store.delete("groupNotices", "noticeId", n.getString("noticeId"));
            return PortalServer.ok();
        });

        // ---- albums

        server.route("/mobile/groupQueryAlbum.mo", true, req -> {
            String boxId = req.param("boxId", "");
            if (!isMember(boxId, req.userId())) {
                return PortalServer.fail("不是群成员");
            }
            List<JSONObject> albums = new ArrayList<>(store.findAll("groupAlbums", "boxId", boxId));
            albums.sort((a, b) -> Long.compare(b.getLongValue("createTime"), a.getLongValue("createTime")));
            JSONArray data = new JSONArray();
            for (JSONObject a : albums) {
                data.add(albumJson(a, req.userId()));
            }
            return PortalServer.ok(data);
        });

        server.route("/mobile/groupCreateAlbum.mo", true, req -> {
            String boxId = req.param("boxId", "");
            if (!isManager(boxId, req.userId())) {
                return PortalServer.fail("只有群主和管理员可以管理相册");
            }
            String subject = req.param("subject", "").trim();
            if (subject.isEmpty() || subject.length() > 30) {
                return PortalServer.fail("相册名称应为1到30个字");
            }
            JSONObject album;
            String albumId = req.param("albumId", "");
            if (albumId.isEmpty()) {
                album = new JSONObject(true);
                album.put("albumId", nextId("groupAlbums", "albumId"));
                album.put("boxId", boxId);
                album.put("createrId", String.valueOf(req.userId()));
                album.put("createrName", req.user().getString("userName"));
                album.put("createTime", System.currentTimeMillis());
                store.table("groupAlbums").add(album);
            } else {
                album = store.find("groupAlbums", "albumId", albumId);
                if (album == null || !boxId.equals(album.getString("boxId"))) {
                    return PortalServer.fail("相册不存在");
                }
            }
            album.put("subject", subject);
            // a new cover picture becomes a photo of the album too
            JSONObject cover = JSON.parseObject(req.param("coverPicture", "{}"));
            String resId = picResId(cover == null ? null : cover.getJSONObject("picture"));
            if (!resId.isEmpty() && !resId.equals(picResId(album.getJSONObject("coverPicture") == null ? null
                    : album.getJSONObject("coverPicture").getJSONObject("picture")))) {
                JSONObject photo = new JSONObject(true);
                photo.put("photoId", nextId("albumPhotos", "photoId"));
                photo.put("albumId", album.getString("albumId"));
                photo.put("boxId", boxId);
                photo.put("createrId", String.valueOf(req.userId()));
                photo.put("createrName", req.user().getString("userName"));
                photo.put("createTime", System.currentTimeMillis());
                photo.put("remark", "");
                photo.put("isCover", 1);
                photo.put("picture", cover.getJSONObject("picture"));
                store.table("albumPhotos").add(photo);
                album.put("coverPicture", photo);
            }
            return PortalServer.ok(albumJson(album, req.userId()));
        });

        server.route("/mobile/groupDeleteAlbum.mo", true, req -> {
            JSONObject album = store.find("groupAlbums", "albumId", req.param("albumId", ""));
            if (album == null) {
                return PortalServer.fail("相册不存在");
            }
            if (!isManager(album.getString("boxId"), req.userId())) {
                return PortalServer.fail("只有群主和管理员可以管理相册");
            }
            store.delete("albumPhotos", "albumId", album.getString("albumId"));
            store.delete("groupAlbums", "albumId", album.getString("albumId"));
            return PortalServer.ok();
        });

        // ---- photos

        server.route("/mobile/groupQueryAlbumPhoto.mo", true, req -> {
            JSONObject album = album(req.param("boxId", ""), req.param("albumId", ""));
            if (album == null || !isMember(album.getString("boxId"), req.userId())) {
                return PortalServer.fail("相册不存在");
            }
            // the user has seen the album's photos now
            JSONObject view = null;
            for (JSONObject v : store.findAll("albumViews", "albumId", album.getString("albumId"))) {
                if (Store.same(v.get("userId"), req.userId())) {
                    view = v;
                }
            }
            if (view == null) {
                view = new JSONObject(true);
                view.put("albumId", album.getString("albumId"));
                view.put("userId", req.userId());
                store.table("albumViews").add(view);
            }
            view.put("time", System.currentTimeMillis());
            List<JSONObject> photos = new ArrayList<>(store.findAll("albumPhotos", "albumId", album.getString("albumId")));
            photos.sort((a, b) -> Long.compare(b.getLongValue("createTime"), a.getLongValue("createTime")));
            JSONArray data = new JSONArray();
            for (JSONObject p : photos) {
                JSONObject o = new JSONObject(true);
                o.putAll(p);
                o.put("createTime", String.valueOf(p.get("createTime")));
                data.add(o);
            }
            return PortalServer.ok(data);
        });

        server.route("/mobile/groupUploadAlbumPhoto.mo", true, req -> {
            JSONObject album = album(req.param("boxId", ""), req.param("albumId", ""));
            if (album == null || !isMember(album.getString("boxId"), req.userId())) {
                return PortalServer.fail("相册不存在");
            }
            JSONObject picture = JSON.parseObject(req.param("picture", "{}"));
            if (picResId(picture).isEmpty()) {
                return PortalServer.fail("图片没有上传");
            }
            String photoId = req.param("photoId", "");
            if (photoId.isEmpty() || store.find("albumPhotos", "photoId", photoId) != null) {
                photoId = nextId("albumPhotos", "photoId");
            }
            JSONObject photo = new JSONObject(true);
            photo.put("photoId", photoId);
            photo.put("albumId", album.getString("albumId"));
            photo.put("boxId", album.getString("boxId"));
            photo.put("createrId", String.valueOf(req.userId()));
            photo.put("createrName", req.user().getString("userName"));
            photo.put("createTime", req.longParam("createTime", System.currentTimeMillis()));
            photo.put("remark", req.param("remark", ""));
            photo.put("isCover", 0);
            photo.put("picture", picture);
            store.table("albumPhotos").add(photo);
            JSONObject data = new JSONObject(true);
            data.put("photoId", photoId);
            return PortalServer.ok(data);
        });

        server.route("/mobile/groupDeleteAlbumPhoto.mo", true, req -> {
            JSONObject album = album(req.param("boxId", ""), req.param("albumId", ""));
            if (album == null) {
                return PortalServer.fail("相册不存在");
            }
            if (!isManager(album.getString("boxId"), req.userId())) {
                return PortalServer.fail("只有群主和管理员可以删除照片");
            }
            int n = 0;
            for (String id : Arrays.asList(req.param("photoIds", "").split(","))) {
                JSONObject p = store.find("albumPhotos", "photoId", id.trim());
                if (p != null && album.getString("albumId").equals(p.getString("albumId"))) {
                    store.table("albumPhotos").remove(p);
                    n++;
                }
            }
            return n == 0 ? PortalServer.fail("照片不存在") : PortalServer.ok();
        });
    }

    // ---- helpers

    /** The seeded group files' bytes (their "text") and album photos' pictures are kept as chat files, downloadable by resId. */
    private void storeFiles() {
        for (JSONObject f : store.table("groupFiles")) {
            JSONObject file = f.getJSONObject("file");
            byte[] bytes = f.getString("text") == null ? new byte[0] : f.getString("text").getBytes(StandardCharsets.UTF_8);
            keepFile(file.getString("resId"), file.getString("format"),
                    store.putFile(f.getString("name"), "application/octet-stream", bytes));
            file.put("size", bytes.length);
        }
        // the seeded album photos' pictures (plain ones)
        for (JSONObject photo : store.table("albumPhotos")) {
            String resId = picResId(photo.getJSONObject("picture"));
            if (store.find("msgFiles", "resId", resId) == null) {
                keepFile(resId, "jpg", store.putFile(resId + ".jpg", "image/jpeg", PictureApi.picture(photo.getLongValue("photoId"), "jpg")));
            }
        }
    }

    /** A stored file kept as a chat file, downloadable by resId. */
    private void keepFile(String resId, String format, Store.StoredFile stored) {
        JSONObject row = new JSONObject(true);
        row.put("resId", resId);
        row.put("fileId", stored.id);
        row.put("name", stored.name);
        row.put("format", format);
        row.put("size", stored.bytes.length);
        row.put("md5", "");
        row.put("thumbId", "");
        store.add("msgFiles", row);
    }

    private boolean isMember(String boxId, Long userId) {
        JSONObject c = store.find("clusters", "boxId", boxId);
        return c != null && userId != null && MsgApi.members(c).contains(userId);
    }

    private boolean isManager(String boxId, Long userId) {
        JSONObject c = store.find("clusters", "boxId", boxId);
        if (c == null || userId == null) {
            return false;
        }
        boolean manager = Store.same(c.get("masterId"), userId);
        JSONArray managers = c.getJSONArray("managers");
        for (int i = 0; managers != null && i < managers.size(); i++) {
            manager |= Store.same(managers.get(i), userId);
        }
        return manager;
    }

    private JSONObject notice(String boxId, String noticeId) {
        JSONObject n = store.find("groupNotices", "noticeId", noticeId);
        return n != null && boxId.equals(n.getString("boxId")) ? n : null;
    }

    private JSONObject album(String boxId, String albumId) {
        JSONObject a = store.find("groupAlbums", "albumId", albumId);
        return a != null && boxId.equals(a.getString("boxId")) ? a : null;
    }

    /** The members of the notice's group who have not opened it. */
    private List<Long> unreaders(JSONObject notice) {
        List<Long> ids = new ArrayList<>();
        JSONObject c = store.find("clusters", "boxId", notice.getString("boxId"));
        for (Long id : c == null ? new ArrayList<Long>() : MsgApi.members(c)) {
            if (!hasRead(notice, id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static boolean hasRead(JSONObject notice, Long userId) {
        for (Object r : notice.getJSONArray("readers")) {
            if (Store.same(r, userId)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject member(long userId) {
        JSONObject u = store.get("users", userId);
        JSONObject o = new JSONObject(true);
        o.put("userId", userId);
        o.put("userName", u == null ? String.valueOf(userId) : u.getString("userName"));
        return o;
    }

    /** The album with its photo count and, for the user, hasNew = 1 if others added photos since the user last looked. */
    private JSONObject albumJson(JSONObject album, Long userId) {
        JSONObject o = new JSONObject(true);
        o.putAll(album);
        o.put("createTime", String.valueOf(album.get("createTime")));
        List<JSONObject> photos = store.findAll("albumPhotos", "albumId", album.getString("albumId"));
        long seen = 0;
        for (JSONObject v : store.findAll("albumViews", "albumId", album.getString("albumId"))) {
            if (Store.same(v.get("userId"), userId)) {
                seen = v.getLongValue("time");
            }
        }
        int hasNew = 0;
        for (JSONObject p : photos) {
            if (p.getLongValue("createTime") > seen && !Store.same(p.get("createrId"), userId)) {
                hasNew = 1;
            }
        }
        o.put("count", photos.size());
        o.put("hasNew", hasNew);
        if (album.getJSONObject("coverPicture") == null) {
            o.remove("coverPicture");
        }
        return o;
    }

    /** The resId of a picture object {"pic":{"resId":...}}, "" when it has none. */
    private static String picResId(JSONObject picture) {
        JSONObject pic = picture == null ? null : picture.getJSONObject("pic");
        String resId = pic == null ? null : pic.getString("resId");
        return resId == null ? "" : resId;
    }

    /** A file sent to the group's chat, as a group file (fileId = the message id). */
    private static JSONObject sentFile(JSONObject message) {
        JSONObject doc = JSON.parseObject(message.getString("content"));
        JSONObject file = doc == null || doc.getJSONObject("file") == null ? new JSONObject() : doc.getJSONObject("file");
        JSONObject o = new JSONObject(true);
        o.put("fileId", message.getString("id"));
        o.put("boxId", message.getString("to").substring(2));
        o.put("name", doc == null || doc.getString("name") == null ? file.getString("name") : doc.getString("name"));
        o.put("file", file);
        o.put("createrId", message.getString("from").substring(2));
        o.put("createrName", message.getString("fromName"));
        o.put("createTime", String.valueOf(message.get("timeStamp")));
        return o;
    }

    /** A new id for the table: one more than the last given (seeded ids count; photo ids a phone made up do not). */
    private String nextId(String table, String field) {
        JSONObject last = store.object("groupLastIds");
        long id = last.getLongValue(table);
        if (id == 0) {
            for (JSONObject row : store.table(table)) {
                try {
                    long v = Long.parseLong(String.valueOf(row.get(field)));
                    if (v < 1000000000L) {
                        id = Math.max(id, v);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        last.put(table, id + 1);
        return String.valueOf(id + 1);
    }
}
