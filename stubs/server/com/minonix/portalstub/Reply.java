/*
 * Stand-in portal server: a reply other than a plain JSON 200 (raw bytes, another status,
 * extra headers).
 */
package com.minonix.portalstub;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Reply {
    public int status = 200;
    public String contentType;
    public byte[] body;
    public final List<String[]> headers = new ArrayList<>();

    public Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Reply bytes(String contentType, byte[] body) {
        return new Reply(200, contentType, body);
    }

    public static Reply text(String contentType, String body) {
        return new Reply(200, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply json(int status, JSON json) {
        return new Reply(status, "application/json;charset=UTF-8",
                json.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    public Reply header(String name, String value) {
        headers.add(new String[]{name, value});
        return this;
    }
}
