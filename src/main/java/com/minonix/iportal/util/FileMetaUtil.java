/*
 * Computes a three-part MD5 fingerprint of a file: the digest of all its bytes, plus separate
 * digests of its first and last PART bytes. getFileMeta streams the file once for the full digest,
 * then part seeks back for the head and the tail. FileMeta only carries the three hex strings.
 */
package com.minonix.iportal.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;

/**
 * The signature by which the portal knows a file it has already: MD5 of the whole file, of its
 * head and of its tail (the first and last 1 KB; the whole file when it is smaller).
 */
public class FileMetaUtil {

    /**
     * Span of the head and the tail in bytes. For a 3000-byte file the tail covers bytes 1976 to
     * 2999; for a 500-byte file both parts are the whole file.
     */
    private static final int PART = 1024;

    public static class FileMeta {
        private final String md5;
        private final String header;
        private final String tail;

        FileMeta(String md5, String header, String tail) {
            this.md5 = md5;
            this.header = header;
            this.tail = tail;
        }

        public String getMd5() {
            return md5;
        }

        public String getHeader() {
            return header;
        }

        public String getTail() {
            return tail;
        }
    }

    /** The file's signature; "" parts when it cannot be read. */
    public static FileMeta getFileMeta(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long length = in.length();
            MessageDigest full = MdUtil.digest();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                full.update(buf, 0, n);
            }
            // The full read left the pointer at the end, so part must seek. The length was taken
            // before that read, so for an empty file head and tail are both the digest of zero
            // bytes.
            String head = part(in, 0, (int) Math.min(PART, length));
            String tail = part(in, Math.max(0, length - PART), (int) Math.min(PART, length));
            return new FileMeta(MdUtil.toHex(full.digest()), head, tail);
        } catch (IOException e) {
            SeuLogUtil.error(e);
            return new FileMeta("", "", "");
        }
    }

    private static String part(RandomAccessFile in, long from, int size) throws IOException {
        byte[] bytes = new byte[size];
        in.seek(from);
        in.readFully(bytes);
        MessageDigest md = MdUtil.digest();
        md.update(bytes);
        return MdUtil.toHex(md.digest());
    }
}
