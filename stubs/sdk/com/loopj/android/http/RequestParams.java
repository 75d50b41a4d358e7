/*
 * Stand-in for loopj android-async-http's RequestParams: the project calls members the served
 * 1.4.9 lacks (setNeedLogin), so this small replacement is used instead. Holds form fields and
 * files for AsyncHttpClient.
 */
package com.loopj.android.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestParams {

    static class FileWrapper {
        final File file;
        final String contentType;
        /** A stream sent instead of a file, under this file name. */
        InputStream stream;
        String name;

        FileWrapper(File file, String contentType) {
            this.file = file;
            this.contentType = contentType;
        }
    }

    private final List<String[]> fields = new ArrayList<>();
    final Map<String, FileWrapper> files = new LinkedHashMap<>();
    private boolean needLogin;

    public RequestParams() {
    }

    public void put(String key, String value) {
        // A null value still drops the key's earlier fields and file here, unlike loopj, which
        // ignores a put with a null value.
        remove(key);
        if (key != null && value != null) {
            fields.add(new String[]{key, value});
        }
    }

    public void put(String key, int value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, long value) {
        put(key, String.valueOf(value));
    }

    /** A Map is sent as key[name]=value pairs, a List as repeated keys, anything else as text. */
    public void put(String key, Object value) {
        remove(key);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                add(key + "[" + e.getKey() + "]", String.valueOf(e.getValue()));
            }
        } else if (value instanceof List) {
            for (Object o : (List<?>) value) {
                add(key, String.valueOf(o));
            }
        } else if (value != null) {
            fields.add(new String[]{key, String.valueOf(value)});
        }
    }

    public void put(String key, File file) throws FileNotFoundException {
        put(key, file, null);
    }

    public void put(String key, File file, String contentType) throws FileNotFoundException {
        if (file == null || !file.exists()) {
            throw new FileNotFoundException(String.valueOf(file));
        }
        files.put(key, new FileWrapper(file, contentType));
    }

    /** A stream sent as a file part named name; it is read (and closed) when the request goes. */
    public void put(String key, InputStream stream, String name, String contentType) {
        // The stream is always closed after it is sent in this stub, unlike loopj, which leaves it
        // open unless setAutoCloseInputStreams(true) was called.
        if (key != null && stream != null) {
            FileWrapper f = new FileWrapper(null, contentType);
            f.stream = stream;
            f.name = name;
            files.put(key, f);
        }
    }

    public void add(String key, String value) {
        if (key != null && value != null) {
            fields.add(new String[]{key, value});
        }
    }

    public void remove(String key) {
        for (int i = fields.size() - 1; i >= 0; i--) {
            if (fields.get(i)[0].equals(key)) {
                fields.remove(i);
            }
        }
        files.remove(key);
    }

    public boolean has(String key) {
        for (String[] f : fields) {
            if (f[0].equals(key)) {
                return true;
            }
        }
        return files.containsKey(key);
    }

    public void setNeedLogin(boolean needLogin) {
        this.needLogin = needLogin;
    }

    public boolean isNeedLogin() {
        return needLogin;
    }

    List<String[]> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (String[] f : fields) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(f[0], "UTF-8")).append('=').append(URLEncoder.encode(f[1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
