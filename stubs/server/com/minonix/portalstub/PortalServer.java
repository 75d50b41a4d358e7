/*
 * Stand-in for the campus portal's HTTP server (the addresses in util.Urls, base +
 * "/mobile/<name>.mo"), on the JDK's com.sun.net.httpserver. Routes are exact paths; routes
 * registered as needing a login answer 401 without a valid JSESSIONID. Stored files are served
 * under /files/<id>/<name>. Each request is logged on stderr in one line.
 */
package com.minonix.portalstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PortalServer {

    private static class Route {
        final Handler handler;
        final boolean needLogin;

        Route(Handler handler, boolean needLogin) {
            this.handler = handler;
            this.needLogin = needLogin;
        }
    }

    private final Store store;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private ChatServer chat;

    /** Binds 127.0.0.1:port (0 = a free port) and starts serving. */
    public PortalServer(Store store, int port) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(executor);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public Store store() {
        return store;
    }

    /** The chat server started beside this one (for Apis that handle or send stanzas). */
    public ChatServer chat() {
        return chat;
    }

    void setChat(ChatServer chat) {
        this.chat = chat;
    }

    /** A route that needs no login. */
    public void route(String path, Handler handler) {
        route(path, false, handler);
    }

    /** A route; with needLogin, requests without a valid session get 401 请先登录. */
    public void route(String path, boolean needLogin, Handler handler) {
        routes.put(path, new Route(handler, needLogin));
    }

    /** Keeps a file and returns the URL it is served at. */
    public String store(String name, String contentType, byte[] bytes) {
        Store.StoredFile f = store.putFile(name, contentType, bytes);
        return getBaseUrl() + "/files/" + f.id + "/" + encode(name);
    }

    public String store(Request.Upload upload) {
        return store(upload.name, upload.contentType, upload.bytes);
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- reply helpers

    /** {"result":"1"} */
    public static JSONObject ok() {
        JSONObject o = new JSONObject(true);
        o.put("result", "1");
        return o;
    }

    /** {"result":"1","data":data} */
    public static JSONObject ok(Object data) {
        JSONObject o = ok();
        o.put("data", data);
        return o;
    }

    /** {"result":"0","reason":reason} */
    public static JSONObject fail(String reason) {
        JSONObject o = new JSONObject(true);
        o.put("result", "0");
        o.put("reason", reason);
        return o;
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- serving

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Reply reply;
        Request req = null;
        try {
            byte[] body = readAll(ex.getRequestBody());
            synchronized (store) {
                req = new Request(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(),
                        ex.getRequestHeaders(), body, store);
                reply = dispatch(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, fail("服务器错误: " + e));
        }
        log(ex, req, reply);
        for (String[] h : reply.headers) {
            ex.getResponseHeaders().add(h[0], h[1]);
        }
        if (req != null) {
            for (String[] h : req.responseHeaders) {
                ex.getResponseHeaders().add(h[0], h[1]);
            }
        }
        if (reply.contentType != null) {
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        byte[] body = reply.body == null ? new byte[0] : reply.body;
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
        ex.close();
    }

    private Reply dispatch(Request req) throws Exception {
        String path = req.path();
        if (path.startsWith("/files/")) {
            return serveFile(path);
        }
        Route route = routes.get(path);
        if (route == null) {
            return Reply.json(404, fail("没有这个地址: " + path));
        }
        if (route.needLogin && req.user() == null) {
            return Reply.json(401, fail("请先登录"));
        }
        Object r = route.handler.handle(req);
        if (r instanceof Reply) {
            return (Reply) r;
        }
        if (r instanceof JSON) {
            return Reply.json(200, (JSON) r);
        }
        if (r == null) {
            return Reply.json(200, new JSONObject());
        }
        return Reply.text("text/plain;charset=UTF-8", String.valueOf(r));
    }

    private Reply serveFile(String path) {
        String[] parts = path.split("/");
        try {
            Store.StoredFile f = store.file(Long.parseLong(parts[2]));
            if (f != null) {
                return Reply.bytes(f.contentType == null ? "application/octet-stream" : f.contentType,
                        f.bytes);
            }
        } catch (RuntimeException ignored) {
        }
        return Reply.json(404, fail("文件不存在"));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void log(HttpExchange ex, Request req, Reply reply) {
        StringBuilder sb = new StringBuilder("[portal] ");
        sb.append(ex.getRequestMethod()).append(' ').append(ex.getRequestURI().getPath())
                .append(' ').append(reply.status);
        if (req != null) {
            sb.append(" user=").append(req.userId());
            Map<String, String> params = req.params();
            if (params.containsKey("password")) {
                params.put("password", "***");
            }
            String p = params.toString();
            sb.append(' ').append(p.length() > 200 ? p.substring(0, 200) + "..." : p);
            for (Request.Upload f : req.files()) {
                sb.append(" file ").append(f.field).append('=').append(f.name)
                        .append(" (").append(f.bytes.length).append(" bytes)");
            }
        }
        if (reply.body != null && reply.contentType != null && reply.contentType.contains("json")) {
            String b = new String(reply.body, java.nio.charset.StandardCharsets.UTF_8);
            sb.append(" -> ").append(b.length() > 200 ? b.substring(0, 200) + "..." : b);
        }
        System.err.println(sb.toString().replace('\n', ' '));
    }
}
