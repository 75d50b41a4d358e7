/*
 * Stand-in for the portal's database: all state of the stand-in servers, in memory, seeded from
 * seed.json beside this file. Top-level arrays of the seed are tables (lists of JSON objects),
 * other top-level values are read with object(name). Also holds the login sessions (token ->
 * user id), shared by the portal and the chat server, and the uploaded files.
 */
package com.minonix.portalstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Store {

    static final String SEED = "com/minonix/portalstub/seed.json";

    private final Map<String, List<JSONObject>> tables = new LinkedHashMap<>();
    private final JSONObject values = new JSONObject(true);
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    private final Map<Long, StoredFile> files = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextFileId = 1;

    /** An uploaded file kept by the server. */
    public static class StoredFile {
        public final long id;
        public final String name;
        public final String contentType;
        public final byte[] bytes;

        StoredFile(long id, String name, String contentType, byte[] bytes) {
            this.id = id;
            this.name = name;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** A store seeded from seed.json (class path, else stubs/server/... under the working dir). */
    public Store() {
        this(readSeed());
    }

    public Store(String seedJson) {
        JSONObject seed = JSON.parseObject(seedJson, Feature.OrderedField);
        for (Map.Entry<String, Object> e : seed.entrySet()) {
            if (e.getValue() instanceof JSONArray) {
                List<JSONObject> rows = table(e.getKey());
                for (Object o : (JSONArray) e.getValue()) {
                    rows.add((JSONObject) o);
                }
            } else {
                values.put(e.getKey(), e.getValue());
            }
        }
    }

    static String readSeed() {
        try {
            String path = System.getProperty("portalstub.seed");
            InputStream in = path != null ? new FileInputStream(path)
                    : Store.class.getClassLoader().getResourceAsStream(SEED);
            if (in == null) {
                File f = findSeedFile();
                if (f == null) {
                    throw new IllegalStateException("seed not found: " + SEED);
                }
                in = new FileInputStream(f);
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** stubs/server/<SEED> under the working dir or a parent of this class's location. */
    private static File findSeedFile() {
        File f = new File("stubs/server/" + SEED);
        if (f.exists()) {
            return f;
        }
        try {
            File dir = new File(Store.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; dir != null; dir = dir.getParentFile()) {
                f = new File(dir, "stubs/server/" + SEED);
                if (f.exists()) {
                    return f;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    // ---- tables

    /** The rows of a table; an unknown table is created empty. */
    public synchronized List<JSONObject> table(String name) {
        List<JSONObject> rows = tables.get(name);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(name, rows);
        }
        return rows;
    }

    /** A non-table value of the seed as an object (created empty if absent). */
    public synchronized JSONObject object(String name) {
        JSONObject o = values.getJSONObject(name);
        if (o == null) {
            o = new JSONObject(true);
            values.put(name, o);
        }
        return o;
    }

    /** Any non-table value of the seed (string, number, object, ...), or null. */
    public synchronized Object value(String name) {
        return values.get(name);
    }

    /** The first row whose field equals value (compared as text), or null. */
    public synchronized JSONObject find(String table, String field, Object value) {
        for (JSONObject row : table(table)) {
            if (same(row.get(field), value)) {
                return row;
            }
        }
        return null;
    }

    /** All rows whose field equals value (compared as text). */
    public synchronized List<JSONObject> findAll(String table, String field, Object value) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject row : table(table)) {
            if (same(row.get(field), value)) {
                result.add(row);
            }
        }
        return result;
    }

    /** The row with that id, or null. */
    public JSONObject get(String table, Object id) {
        return find(table, "id", id);
    }

    /** Adds a row; gives it a new numeric id (largest id + 1) if it has none. Returns the row. */
    public synchronized JSONObject add(String table, JSONObject row) {
        if (row.get("id") == null) {
            row.put("id", nextId(table));
        }
        table(table).add(row);
        return row;
    }

    /** Largest numeric id of the table + 1. */
    public synchronized long nextId(String table) {
        long max = 0;
        for (JSONObject row : table(table)) {
            try {
                max = Math.max(max, Long.parseLong(String.valueOf(row.get("id"))));
            } catch (NumberFormatException ignored) {
            }
        }
        return max + 1;
    }

    /** Deletes the rows whose field equals value; returns how many. */
    public synchronized int delete(String table, String field, Object value) {
        int n = 0;
        for (Iterator<JSONObject> it = table(table).iterator(); it.hasNext(); ) {
            if (same(it.next().get(field), value)) {
                it.remove();
                n++;
            }
        }
        return n;
    }

    static boolean same(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    // ---- users and sessions

    /** A user row as the client sees it: without the password, with name = userName. */
    public static JSONObject publicUser(JSONObject row) {
        JSONObject u = new JSONObject(true);
        u.putAll(row);
        u.remove("password");
        if (u.get("name") == null) {
            u.put("name", u.get("userName"));
        }
        return u;
    }

    /** Opens a session for the user and returns its token (the JSESSIONID value). */
    public String login(long userId) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        String token = sb.toString();
        sessions.put(token, userId);
        return token;
    }

    public void logout(String token) {
        if (token != null) {
            sessions.remove(token);
        }
    }

    /** The user id of a session token, or null. */
    public Long sessionUserId(String token) {
        return token == null ? null : sessions.get(token);
    }

    /** The user row of a session token, or null. */
    public JSONObject sessionUser(String token) {
        Long id = sessionUserId(token);
        return id == null ? null : get("users", id);
    }

    // ---- files

    public synchronized StoredFile putFile(String name, String contentType, byte[] bytes) {
        StoredFile f = new StoredFile(nextFileId++, name, contentType, bytes);
        files.put(f.id, f);
        return f;
    }

    public StoredFile file(long id) {
        return files.get(id);
    }
}
