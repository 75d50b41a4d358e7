/*
 * Exercises the news tab under Robolectric against the app's fake portal server and its local
 * article database. Each test starts from a new AppHost with user 1 reset and logged in, then
 * opens the tab through openNews. The tests cover a column page listing articles and opening one,
 * articles of two columns stored apart, a link column showing its web page, an attachment
 * downloaded and handed to a viewer, and the thirty-minute cache that lets stored articles be
 * shown without asking the portal. tapRow spaces out row taps and shownWebView finds the web view
 * on screen.
 */
package com.minonix.iportal.news;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;

import com.minonix.iportal.AppHost;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.view.SeuWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.minonix.iportal.news.NewsScreens.click;
import static com.minonix.iportal.news.NewsScreens.openNews;
import static com.minonix.iportal.news.NewsScreens.shows;
import static com.minonix.iportal.news.NewsScreens.waitShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The news tab's column pages, an article, an attachment, and the article cache. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        NewsScreens.resetUser(1);
        AppHost.login("zhangsan", "123456");
    }


    /** A row tap is dropped when it comes too soon after the last one (NoFastClickUtil). */
    private static void tapRow(Activity activity, String title) throws InterruptedException {
        // The pause keeps this tap from being dropped as coming too close after an earlier click.
        Thread.sleep(900);
        click(activity, title);
    }

    @Test
    public void columnPageShowsArticlesAndOpensOne() throws Exception {
        MainActivity main = openNews(host);
        assertTrue(waitShows(main, "学校召开2026年工作会议"));
        assertTrue(shows(main, "新校区图书馆落成启用"));
        assertTrue(shows(main, "来自  党委办公室  2026-01-02"));

        tapRow(main, "学校召开2026年工作会议");
        Activity detail = host.next(main, 2000);
        assertTrue(detail instanceof ArticleDetailActivity);
        // an article is kept under its local id, of the server's id and its column's id
        assertEquals(5002000011L, detail.getIntent().getLongExtra("articleId", 0));
        assertEquals(1, detail.getIntent().getLongExtra("siteId", 0));
        assertTrue(shows(detail, "学校召开2026年工作会议"));
        // Opening the list also stored the article in the local database under that same id, with
        // column 11 kept on the row.
        Article stored = DBHelper.getInstance(main).getArticleDao().queryForId(5002000011L);
        assertEquals(11, stored.getColumnId());
    }

    @Test
    public void articlesOfTwoColumnsAreKeptApart() throws Exception {
        // 5000 + 13 is 5002 + 11
        JSONObject a = new JSONObject(true);
        // This article's server id and column add up to the same number as the first article's, so
        // the two would clash if a local id were built by adding them.
        a.put("id", 5000);
        a.put("columnId", 13);
        a.put("rowId", 2);
        a.put("type", "1");
        a.put("title", "校园一卡通系统升级通知");
        a.put("from", "信息中心");
        a.put("publishTimestamp", 1767225600000L);
        a.put("articleUrl", "");
        a.put("iconUrls", "[]");
        // It is stored on the server before the tab opens, so the column's first load includes it.
        AppHost.server().getStore().add("newsArticles", a);
        MainActivity main = openNews(host);
        assertTrue(waitShows(main, "学校召开2026年工作会议"));
        ((ViewPager) main.findViewById(R.id.news_pager)).setCurrentItem(2);
        assertTrue(waitShows(main, "校园一卡通系统升级通知"));
        // The column-11 article, found by column and title, must still carry its own local id
        // after the column-13 page has stored the new article.
        Article first = DBHelper.getInstance(main).getArticleDao().queryBuilder()
                .where().eq("columnId", 11).and().eq("title", "学校召开2026年工作会议").queryForFirst();
        assertEquals(5002000011L, first.getId());
    }

    @Test
    public void linkColumnShowsItsWebPage() {
        // Two subscriptions of user 1 are saved on the server in sort order, so the pager's second
        // page (index 1) is column 16.
        String[][] saved = {{"11", "头条"}, {"16", "办事指南"}};
        for (int i = 0; i < saved.length; i++) {
            JSONObject row = new JSONObject(true);
            row.put("userId", 1);
            row.put("scope", "0");
            row.put("sort", i + 1);
            row.put("siteId", i + 1);
            row.put("columnId", Long.parseLong(saved[i][0]));
            row.put("name", saved[i][1]);
            AppHost.server().getStore().add("newsSubscriptions", row);
        }
        MainActivity main = openNews(host);
        assertTrue(waitShows(main, "学校召开2026年工作会议"));
        ((ViewPager) main.findViewById(R.id.news_pager)).setCurrentItem(1);
        // Lets pending work run so the web view has loaded its page before it is searched for.
        AppHost.idle();
        SeuWebView page = shownWebView(main.getWindow().getDecorView());
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/column16.html"));
    }

    /**
     * Depth-first search for the first SeuWebView reached only through visible views; a view that
     * is not VISIBLE cuts off its whole subtree, and null is returned when none is found.
     */
    private static SeuWebView shownWebView(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof SeuWebView) {
            return (SeuWebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SeuWebView found = shownWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void attachmentIsDownloadedAndOpened() throws Exception {
        MainActivity main = openNews(host);
        assertTrue(waitShows(main, "2026年寒假放假安排"));
        tapRow(main, "2026年寒假放假安排");
        Activity screen = host.next(main, 2000);
        assertTrue(screen instanceof ArticleFileDownLoadActivity);
        // The open-file label is waited for before the saved file is read.
        assertTrue(waitShows(screen, "打开文件"));

        // The file is looked for in the folder FileUtil gives for pdf files, under the
        // attachment's name, and is read as UTF-8.
        File file = new File(FileUtil.getFilePathByFormat(screen, "pdf") + "寒假放假安排.pdf");
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("寒假自1月20日起"));
        // Opening the file starts a VIEW intent typed as PDF, which the shadow records instead of
        // launching.
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
    }

    @Test
    public void articlesCachedWithinThirtyMinutesAreShownWithoutThePortal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A full page (SettingManager.PageSize rows) of articles for site 1, column 11 is written
        // to the local database, with ids counting up from 9001.
        for (int i = 1; i <= SettingManager.PageSize; i++) {
            Article a = new Article();
            a.setId(9000 + i);
            a.setSiteId(1);
            a.setColumnId(11);
            a.setRowId(i);
            a.setType("1");
            a.setTitle("缓存文章" + i);
            DBHelper.getInstance(app).getArticleDao().createOrUpdate(a);
        }
        PreferenceUtil pref = PreferenceUtil.getInstance(app);
        // The cache time under this key is set twenty minutes back, inside the thirty-minute
        // window, so the stored rows are shown and the portal's article stays absent.
        pref.saveCacheUser("NewsIndexFragment_1_11", System.currentTimeMillis() - 20 * 60 * 1000);
        MainActivity main = openNews(host);
        assertTrue(waitShows(main, "缓存文章1"));
        // A plain half-second wait, since the condition is never true, giving any late portal load
        // time to show before its absence is checked.
        AppHost.waitFor(() -> false, 500);
        assertFalse(shows(main, "学校召开2026年工作会议"));

        // older than thirty minutes: the column is asked for again and replaces the cache
        pref.saveCacheUser("NewsIndexFragment_1_11", System.currentTimeMillis() - 31 * 60 * 1000);
        MainActivity again = openNews(host);
        assertTrue(waitShows(again, "学校召开2026年工作会议"));
        assertFalse(shows(again, "缓存文章1"));
    }
}
