/*
 * Exercises the news tab's column editor: entering edit mode, removing and adding columns,
 * dragging to reorder, saving to the portal, and choosing a column to view. Each test opens the
 * editor through openEditor, which needs setUp's login and cleared subscriptions, so every test
 * starts from the default columns. The third test switches the static Urls.NewsType to the
 * option-list layout. tearDown puts that switch back so it cannot leak into later tests in the
 * same process.
 */
package com.minonix.iportal.news;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppHost;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.DragSortGenGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

/** The news column editor of the news tab (reorder, hide, add, save, choose). */
@RunWith(RobolectricTestRunner.class)
public class NewsColumnEditTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        NewsScreens.resetUser(1);
        AppHost.login("zhangsan", "123456");
    }

    @After
    public void tearDown() throws Exception {
        // Urls.NewsType is static and set by the option-list test; resetting it keeps the other
        // tests on the grid editor.
        Urls.NewsType = 0;
    }

    /** The news tab with its column editor open and the portal's options in. */
    private MainActivity openEditor(String firstArticle) {
        MainActivity main = openNews(host);
        // The first column's article proves the pages loaded before the editor button is looked
        // for.
        assertTrue(waitShows(main, firstArticle));
        click(main, "栏目");
        // An entry only offered among the addable columns shows that the options have arrived from
        // the portal.
        assertTrue(waitShows(main, "学术讲座"));
        return main;
    }

    /**
     * from and to are indexes of the grid's visible children, not adapter positions.
     */
    private static void drag(DragSortGenGridView grid, int from, int to) {
        // A long click on the source cell starts the drag, as a user's press-and-hold would.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(from), from, from);
        View target = grid.getChildAt(to);
        long now = SystemClock.uptimeMillis();
        // Moving to the target cell's centre makes the grid see the pointer over that cell when
        // the gesture ends.
        float x = target.getLeft() + target.getWidth() / 2f;
        float y = target.getTop() + target.getHeight() / 2f;
        grid.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        grid.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the grid's queued updates run before the caller inspects it.
        AppHost.idle();
    }

    @Test
    public void columnsAreReorderedHiddenAddedAndSaved() {
        MainActivity main = openEditor("学校召开2026年工作会议");
        assertTrue(shows(main, "点击进入栏目"));
        // Clicks are limited to the editor layout so a same-named label elsewhere on the main
        // screen is not hit.
        click(main.findViewById(R.id.news_editor_layout), "编辑");
        assertTrue(shows(main, "按住拖动排序"));

        // a fixed column stays
        clickCellMark(main.findViewById(R.id.drag_grid), "头条");
        assertEquals("该栏目不可删除", ShadowToast.getTextOfLatestToast());
        // A fixed column only shows a toast and keeps its cell.
        assertNotNull(findText(main.findViewById(R.id.drag_grid), "头条"));

        // a hidden column is offered again
        clickCellMark(main.findViewById(R.id.drag_grid), "通知公告");
        // Removal is animated or posted, so the test polls until the column has left the chosen
        // grid and appeared among the options.
        assertTrue(AppHost.waitFor(() -> findText(main.findViewById(R.id.drag_grid), "通知公告") == null && findText(main.findViewById(R.id.add_grid), "通知公告") != null, 2000));

        clickCellMark(main.findViewById(R.id.add_grid), "学术讲座");
        assertTrue(AppHost.waitFor(() -> findText(main.findViewById(R.id.drag_grid), "学术讲座") != null && findText(main.findViewById(R.id.add_grid), "学术讲座") == null, 2000));

        // Dragging visible cell 1 onto cell 0 swaps the first two columns. The saved order below
        // then starts with the former second column, followed by the former first, with the added
        // column at the end and the removed one gone.
        drag(main.findViewById(R.id.drag_grid), 1, 0);
        click(main.findViewById(R.id.news_editor_layout), "完成");
        assertTrue(AppHost.waitFor(() -> "订阅同步成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Scope "0" holds the news columns; the list is read from the store after the sync toast,
        // so it reflects what was saved.
        assertEquals(Arrays.asList("学校要闻", "头条", "学术讲座"), savedColumns(1, "0"));

        click(main.findViewById(R.id.news_editor_layout), "关闭");
        // Closing the editor shows the page of the new first column, whose article is expected
        // here.
        assertTrue(waitShows(main, "校领导走访慰问一线教职工"));
    }

    @Test
    public void choosingAColumnShowsItsPage() {
        MainActivity main = openEditor("学校召开2026年工作会议");
        // Tapping a cell outside edit mode chooses that column rather than editing it.
        click(main.findViewById(R.id.drag_grid), "学校要闻");
        assertEquals(View.GONE, main.findViewById(R.id.news_editor_layout).getVisibility());
        assertTrue(waitShows(main, "校领导走访慰问一线教职工"));
    }

    @Test
    public void optionListAddsUpToSixteenColumnsAndTakesBackRemovedOnes() {
        // NewsType 1 makes the editor use the option list instead of the add grid.
        Urls.NewsType = 1;
        // Seeds fifteen saved columns, one short of the sixteen allowed. The first is the notice
        // column with column id 13; the rest have ids 1001 to 1015 and placeholder names.
        for (int i = 1; i <= 15; i++) {
            JSONObject row = new JSONObject(true);
            row.put("userId", 1);
            row.put("scope", "0");
            row.put("sort", i);
            row.put("siteId", 1);
            row.put("columnId", i == 1 ? 13 : 1000 + i);
            row.put("name", i == 1 ? "通知公告" : "栏目" + i);
            AppHost.server().getStore().add("newsSubscriptions", row);
        }
        // The seeded notice column is first, so its article shows when the tab opens.
        MainActivity main = openEditor("关于开展实验室安全检查的通知");
        View editor = main.findViewById(R.id.news_editor_layout);
        click(editor, "编辑");

        // a removed column goes back to the options
        clickCellMark(main.findViewById(R.id.drag_grid), "通知公告");
        // Removing a column leaves fourteen and offers it again among the options.
        assertTrue(AppHost.waitFor(() -> findText(main.findViewById(R.id.news_add_column), "通知公告") != null, 2000));

        clickCellMark(main.findViewById(R.id.news_add_column), "学术讲座");
        clickCellMark(main.findViewById(R.id.news_add_column), "通知公告");
        // Adding two brings the total to sixteen, the limit.
        assertTrue(AppHost.waitFor(() -> findText(main.findViewById(R.id.drag_grid), "学术讲座") != null && findText(main.findViewById(R.id.drag_grid), "通知公告") != null, 2000));
        // sixteen columns: no more
        clickCellMark(main.findViewById(R.id.news_add_column), "教学动态");
        assertEquals("订阅栏目超过最大数量", ShadowToast.getTextOfLatestToast());
        // The refused column stays in the option list.
        assertNotNull(findText(main.findViewById(R.id.news_add_column), "教学动态"));
    }
}
