/*
 * Robolectric tests of the science news columns. Each test sets the app to target type 901, calls
 * NewsScreens.resetUser(1) and logs in, then drives the news tab and its column editor. openEditor
 * and answer bracket an editor round trip: the first opens the editor from the news tab and waits
 * for its site list, and the second hands the editor's result back to the news tab, because
 * Robolectric does not deliver activity results on its own. The static Urls switches are set per
 * test and reset to 0 in tearDown.
 */
package com.minonix.iportal.customized;

import android.app.Activity;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppHost;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.news.ArticleFileDownLoadActivity;
import com.minonix.iportal.news.NewsScreens;
import com.minonix.iportal.util.Urls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.minonix.iportal.news.NewsScreens.click;
import static com.minonix.iportal.news.NewsScreens.clickCellMark;
import static com.minonix.iportal.news.NewsScreens.findText;
import static com.minonix.iportal.news.NewsScreens.openNews;
import static com.minonix.iportal.news.NewsScreens.savedColumns;
import static com.minonix.iportal.news.NewsScreens.shows;
import static com.minonix.iportal.news.NewsScreens.waitShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The science columns (Urls.TargetType 901): their pages and their editor. */
@RunWith(RobolectricTestRunner.class)
public class SudaScienceTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        // Urls.TargetType is static and read by the app at runtime; 901 selects the science
        // screens, and tearDown puts it back so later test classes start from the default.
        Urls.TargetType = 901;
        NewsScreens.resetUser(1);
        AppHost.login("zhangsan", "123456");
    }

    @After
    public void tearDown() throws Exception {
        Urls.TargetType = 0;
        Urls.NewsType = 0;
    }

    /** The science editor opened from the news tab, with its sites in. */
    private Activity openEditor(MainActivity main, String selectId) {
        assertTrue(waitShows(main, "我校获批国家自然科学基金项目42项"));
        click(main, "栏目");
        Activity editor = host.next(main, 2000);
        assertTrue(editor instanceof SudaScienceNewsColumnEditActivity);
        // The editor receives the current column id as a string extra. It is 201 on the first open
        // and 202 after a column is chosen.
        assertEquals(selectId, editor.getIntent().getStringExtra("selectId"));
        assertTrue(waitShows(editor, "成果转化站"));
        return editor;
    }

    /** The editor's answer handed back to the news tab. */
    private static void answer(MainActivity main, Activity editor) {
        ShadowActivity shadow = shadowOf(editor);
        // Takes the news tab's pending start-for-result intent and feeds it the editor's result
        // code and intent. Robolectric removes that intent from its queue when it is read, so each
        // editor opening needs exactly one call.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadow.getResultCode(), shadow.getResultIntent());
        AppHost.idle();
    }

    @Test
    public void columnPageShowsArticlesAndOpensThem() throws Exception {
        MainActivity main = openNews(host);
        assertTrue(waitShows(main, "我校获批国家自然科学基金项目42项"));
        assertTrue(shows(main, "获批数量创历史新高。"));
        assertTrue(shows(main, "128人浏览"));
        assertTrue(shows(main, "重点实验室通过验收"));

        // Waits 900 ms of wall time before each article tap, keeping the two taps at least that
        // far apart.
        Thread.sleep(900);
        click(main, "我校获批国家自然科学基金项目42项");
        Activity detail = host.next(main, 2000);
        assertTrue(detail instanceof SudaScienceDetailActivity);
        // 6002000201 is Article.localId(6002, 201): server id 6002 in the high digits and column
        // 201 in the low six.
        assertEquals(6002000201L, detail.getIntent().getLongExtra("articleId", 0));
        assertEquals(101, detail.getIntent().getLongExtra("siteId", 0));

        Thread.sleep(900);
        // An article whose URL ends in .docx opens the file download screen instead of the detail
        // screen.
        click(main, "科研经费管理办法（修订）");
        Activity file = host.next(main, 2000);
        assertTrue(file instanceof ArticleFileDownLoadActivity);
        assertTrue(file.getIntent().getStringExtra("articleUrl").endsWith(".docx"));
    }

    @Test
    public void columnFromASiteIsAddedAndSaved() {
        MainActivity main = openNews(host);
        Activity editor = openEditor(main, "201");
        click(editor, "编辑");
        assertTrue(shows(editor, "按住拖动排序"));
        clickCellMark(editor.findViewById(R.id.drag_grid), "科研动态");
        assertEquals("该栏目不可删除", ShadowToast.getTextOfLatestToast());

        clickCellMark(editor.findViewById(R.id.site_columns), "成果转化");
        assertTrue(AppHost.waitFor(() -> findText(editor.findViewById(R.id.drag_grid), "成果转化") != null, 2000));
        click(editor, "完成");
        assertTrue(AppHost.waitFor(() -> "订阅同步成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The saved order follows the grid: the two columns already subscribed, then the added one
        // at the end.
        assertEquals(Arrays.asList("科研动态", "学术交流", "成果转化"), savedColumns(1, "100"));

        editor.onBackPressed();
        answer(main, editor);
        assertTrue(waitShows(main, "成果转化"));
    }

    @Test
    public void chosenColumnIsShownAndRemovedColumnIsOfferedAgain() {
        Urls.NewsType = 1;
        MainActivity main = openNews(host);
        Activity editor = openEditor(main, "201");
        click(editor.findViewById(R.id.drag_grid), "学术交流");
        assertTrue(editor.isFinishing());
        // Tapping a column outside edit mode closes the editor at once and returns that column's
        // id as a long extra, although it came in as the string 201.
        assertEquals(202L, shadowOf(editor).getResultIntent().getExtras().get("selectId"));
        answer(main, editor);
        // The pager moves to page 1, the position of 学术交流 in the grid.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.news_pager)).getCurrentItem());

        Activity again = openEditor(main, "202");
        click(again, "编辑");
        clickCellMark(again.findViewById(R.id.drag_grid), "学术交流");
        // Removing a subscribed column in edit mode puts it back under its site's columns, ready
        // to be added again.
        assertTrue(AppHost.waitFor(() -> findText(again.findViewById(R.id.site_columns), "学术交流") != null, 2000));
    }

    @Test
    public void hiddenColumnLeavesTheGridAndSixteenIsTheMost() {
        // Seeds 16 subscriptions for user 1 in scope 100: columns 201 and 202 first, then 2003 to
        // 2016 for i from 3 to 16.
        for (int i = 1; i <= 16; i++) {
            JSONObject row = new JSONObject(true);
            row.put("userId", 1);
            row.put("scope", "100");
            row.put("sort", i);
            row.put("siteId", 101);
            row.put("columnId", i == 1 ? 201 : i == 2 ? 202 : 2000 + i);
            row.put("name", i == 1 ? "科研动态" : i == 2 ? "学术交流" : "栏目" + i);
            AppHost.server().getStore().add("newsSubscriptions", row);
        }
        Activity editor = openEditor(openNews(host), "201");
        click(editor, "编辑");
        clickCellMark(editor.findViewById(R.id.site_columns), "成果转化");
        // With 16 columns the add is refused with this toast, and the column stays under its site.
        assertEquals("订阅栏目超过最大数量", ShadowToast.getTextOfLatestToast());
        assertNotNull(findText(editor.findViewById(R.id.site_columns), "成果转化"));

        // Removing one brings the grid down to 15, so the same add then succeeds.
        clickCellMark(editor.findViewById(R.id.drag_grid), "学术交流");
        assertTrue(AppHost.waitFor(() -> findText(editor.findViewById(R.id.drag_grid), "学术交流") == null, 2000));
        clickCellMark(editor.findViewById(R.id.site_columns), "成果转化");
        assertTrue(AppHost.waitFor(() -> findText(editor.findViewById(R.id.drag_grid), "成果转化") != null, 2000));
    }
}
