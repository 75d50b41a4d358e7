/*
 * Drives the favourites feature end to end under Robolectric against the app's fake portal server.
 * Before each test a new AppHost is built, user 1 is reset and a login is made. favourite() opens
 * an article's detail screen with the extras a column row passes and taps the favourite label. The
 * test favourites two articles and opens the favourites list. It checks that a row tap starts the
 * detail screen and the pull-down header starts nothing, then deletes one entry through edit mode
 * and its confirm dialog, checking both the server's table and the list.
 */
package com.minonix.iportal.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppHost;
import com.minonix.iportal.R;
import com.minonix.iportal.db.news.Article;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.minonix.iportal.news.NewsScreens.click;
import static com.minonix.iportal.news.NewsScreens.findText;
import static com.minonix.iportal.news.NewsScreens.waitShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An article made a favourite on its screen; the favourites listed, opened, deleted. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        NewsScreens.resetUser(1);
        AppHost.login("zhangsan", "123456");
    }


    /** The article's screen as a column row opens it, and its "收藏" tapped. */
    private void favourite(long serverId, long columnId) {
        // The url and title come from the server's stored article, so the extras match what the
        // portal holds for that id.
        JSONObject a = AppHost.server().getStore().get("newsArticles", serverId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity.class);
        intent.putExtra("articleId", Article.localId(serverId, columnId));
        intent.putExtra("siteId", 1L);
        intent.putExtra("articleUrl", a.getString("articleUrl"));
        intent.putExtra("articleTitle", a.getString("title"));
        Activity detail = host.launch(ArticleDetailActivity.class, intent);
        click(detail, "收藏");
        // The label change is waited for before the latest toast is read.
        assertTrue(waitShows(detail, "已收藏"));
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouritesAreListedOpenedAndDeleted() {
        favourite(5021, 13);
        favourite(5031, 14);
        Activity list = host.launch(MyFavoriteActivity.class);
        assertTrue(waitShows(list, "人工智能前沿讲座预告"));
        assertTrue(waitShows(list, "来自  资产处"));

        ListView listView = list.findViewById(R.id.listView_myfavorite);
        int position = listView.getPositionForView(findText(list, "关于开展实验室安全检查的通知"));
        // getChildAt counts only laid-out rows, so the adapter position becomes a child index by
        // taking off the first visible position; position 2 with first visible 0 is child 2.
        listView.performItemClick(listView.getChildAt(position - listView.getFirstVisiblePosition()), position, 0);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The defaults of 0 in these reads make a missing extra fail the assertion rather than
        // pass by chance.
        assertEquals(Article.localId(5021, 13), opened.getLongExtra("articleId", 0));
        assertEquals(-1, opened.getIntExtra("commentState", 0));
        // the pull-down header row opens nothing
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        // getNextStartedActivity removes each intent it returns, so the detail intent taken above
        // is gone and null here means the header tap started nothing.
        assertNull(shadowOf(list).getNextStartedActivity());

        // the first row's delete mark deletes the first row
        click(list, "编辑");
        View title = findText(list, "人工智能前沿讲座预告");
        ((View) title.getParent().getParent()).findViewById(R.id.item_delete_myfavor).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast does not appear at once, so it is polled for up to ten seconds instead of read
        // directly.
        assertTrue(AppHost.waitFor(() -> "删除收藏成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Of user 1's favourites, only the one whose row was not deleted should be left on the
        // server.
        List<JSONObject> left = AppHost.server().getStore().findAll("favoriteArticles", "userId", 1);
        assertEquals(1, left.size());
        assertEquals("关于开展实验室安全检查的通知", left.get(0).getString("articleTitle"));
        assertTrue(AppHost.waitFor(() -> findText(list, "人工智能前沿讲座预告") == null, 2000));
    }
}
