/*
 * Fetches one web page with Jsoup when constructed, then pulls a link preview out of the parsed
 * page: the first image, the title and the meta description. The constructor stores the URL and
 * keeps the parsed Document in doc. The grab methods only read that Document, so they make no
 * further network requests. When the fetch fails, doc stays null and every grab method returns
 * null, and grabLink then falls back to empty strings.
 */
package com.minonix.iportal.util;

import android.os.StrictMode;

import com.minonix.iportal.db.msg.content.ChatLink;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlUtil {

    public static final String USER_AGENT = "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2";
    private Document doc = null;
    private String href;

    /**
     * 构造
     */
    public HtmlUtil(String base) {
        try {

            manageException();

            // href is assigned before the request, so a link built after a failed fetch still
            // carries the URL.
            href = base;
            Connection connect = Jsoup
                    .connect(base)
                    .header("User-Agent",
                            "Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; Galaxy Nexus Build/ICL53F) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30 iPortal/37");
            if (connect == null) {
                return;
            }
            // This blocking call downloads and parses the page on the calling thread;
            // manageException, called above, first relaxes that thread's StrictMode policy.
            doc = connect.get();
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * 抓link
     */
    public ChatLink grabLink() {

        ChatLink ret = new ChatLink();

        ChatThumb thumb = new ChatThumb();
        // Each grab method is called twice in grabLink, and both calls rescan the same Document
        // and return the same value. The thumb is attached even when no image is found, and its
        // format is set to jpg whatever the real image type is.
        if (grabFistImg() != null) {
            thumb.setSrc(grabFistImg());
            thumb.setFormat("jpg");
        }
        ret.setThumb(thumb);

        if (grabTitle() != null) {
            ret.setTitle(grabTitle());
        } else
            ret.setTitle("");

        if (grabSummary() != null)
            ret.setSummary(grabSummary());
        else
            ret.setSummary("");

        ret.setHref(href);
        return ret;
    }

    /**
     * 找到第一张图片
     */
    public String grabFistImg() {
        if (doc == null)
            return null;

        Elements imgs = doc.getElementsByTag("img");
        String ret = null;
        for (Element img : imgs) {
            // Only img elements with a non-empty raw src count. The abs: prefix then resolves that
            // src against the page location, so a relative img/a.png becomes a full URL.
            if (img.attr("src") != null && img.attr("src").length() > 0) {
                ret = img.attr("abs:src");
                break;
            }
        }
        return ret;
    }

    /**
     * 抓标题
     */
    public String grabTitle() {
        if (doc == null)
            return null;

        Element title = doc.getElementsByTag("title").first();

        if (title != null)
            return title.text().trim();
        else
            return null;
    }

    /**
     * 抓摘要
     */
    public String grabSummary() {
        if (doc == null)
            return null;
        String ret = null;
        Elements summaries = doc.getElementsByTag("meta");
        for (Element summary : summaries) {
            // The name match is exact and case-sensitive, and the first matching meta wins; its
            // content may still be an empty string.
            if (summary.attr("name") != null && summary.attr("name").equals("description")) {
                ret = summary.attr("content");
                break;
            }
        }
        return ret;
    }

    /**
     * 在主线程访问网络的异常修复
     */
    public static void manageException() {
        // Replaces the current thread's policy with one that only logs disk and network access, so
        // the blocking fetch is not rejected on the main thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites()
                .detectNetwork().penaltyLog().build());

        // This VM policy kills the process when a leaked SQLite object is detected.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog()
                .penaltyDeath().build());
    }
}
