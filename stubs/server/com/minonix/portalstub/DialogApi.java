/*
 * Stand-in portal endpoints of issue 10 (one-to-one chat): the chat's files (upload, second
 * upload and check by the file's signature, download by resId, also as "ref:<id>:<resId>").
 */
package com.minonix.portalstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

public class DialogApi implements Api {

    private Store store;

    @Override
    public void register(PortalServer server, Store store) {
        this.store = store;

        // ---- files of chat messages: one row per resId in "msgFiles", the bytes in the store

        server.route("/mobile/msgFileUpload.mo", true, req -> {
            Request.Upload upload = req.file("upload");
            if (upload == null) {
                return PortalServer.fail("没有文件");
            }
            String name = req.param("fileName", upload.name);
            Store.StoredFile file = store.putFile(name, upload.contentType, upload.bytes);
            String thumbId = "";
            String thumb = req.param("thumb", "");
            if (!thumb.isEmpty()) {
                try {
                    byte[] bytes = Base64.getMimeDecoder().decode(thumb);
                    thumbId = addFile(store.putFile("thumb.jpg", "image/jpeg", bytes), "jpg", "", req.userId()).getString("resId");
                } catch (IllegalArgumentException e) {
                    return PortalServer.fail("缩略图格式错误");
                }
            }
            JSONObject row = addFile(file, req.param("format", ""), thumbId, req.userId());
            return PortalServer.ok(ids(row));
        });

        server.route("/mobile/msgFileCheck.mo", true, req -> {
            JSONObject sign = JSON.parseObject(req.param("fileSign", "{}"));
            JSONObject row = store.find("msgFiles", "md5", sign.getString("fullMD5"));
            JSONObject data = new JSONObject(true);
            data.put("resId", row == null ? "" : row.getString("resId"));
            data.put("thumbId", row == null ? "" : row.getString("thumbId"));
            return PortalServer.ok(data);
        });

        server.route("/mobile/msgFileSecondUpload.mo", true, req -> {
            JSONObject sign = JSON.parseObject(req.param("fileSign", "{}"));
            for (JSONObject row : store.findAll("msgFiles", "md5", sign.getString("fullMD5"))) {
                if (row.getString("headMD5").equals(sign.getString("headMD5"))
                        && row.getString("tailMD5").equals(sign.getString("tailMD5"))) {
                    // the same bytes under the name and format sent
                    String format = sign.getString("format") == null ? "" : sign.getString("format");
                    Store.StoredFile old = store.file(row.getLongValue("fileId"));
                    Store.StoredFile file = store.putFile(sign.getString("name"), old.contentType, old.bytes);
                    JSONObject copy = addFile(file, format.startsWith(".") ? format.substring(1) : format,
                            row.getString("thumbId"), req.userId());
                    return PortalServer.ok(ids(copy));
                }
            }
            return PortalServer.fail("服务器上没有这个文件");
        });

        server.route("/mobile/download.mo", req -> {
            String resId = req.param("resId", "");
            // a forwarded file: "ref:<message id>:<resId>"
            if (resId.startsWith("ref:")) {
                resId = resId.substring(resId.lastIndexOf(':') + 1);
            }
            JSONObject row = store.find("msgFiles", "resId", resId);
            Store.StoredFile file = row == null ? null : store.file(row.getLongValue("fileId"));
            if (file == null) {
                return Reply.json(404, PortalServer.fail("文件不存在"));
            }
            return Reply.bytes(file.contentType == null ? "application/octet-stream" : file.contentType, file.bytes);
        });
    }

    private JSONObject addFile(Store.StoredFile file, String format, String thumbId, Long userId) {
        JSONObject row = new JSONObject(true);
        row.put("resId", "r" + store.nextId("msgFiles"));
        row.put("fileId", file.id);
        row.put("name", file.name);
        row.put("format", format);
        row.put("size", file.bytes.length);
        row.put("md5", md5(file.bytes));
        int part = Math.min(1024, file.bytes.length);
        row.put("headMD5", md5(Arrays.copyOfRange(file.bytes, 0, part)));
        row.put("tailMD5", md5(Arrays.copyOfRange(file.bytes, file.bytes.length - part, file.bytes.length)));
        row.put("thumbId", thumbId);
        row.put("ownerId", userId);
        return store.add("msgFiles", row);
    }

    private static JSONObject ids(JSONObject row) {
        JSONObject data = new JSONObject(true);
        data.put("resId", row.getString("resId"));
        data.put("thumbId", row.getString("thumbId"));
        return data;
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
