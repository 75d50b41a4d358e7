/*
 * Tests the new-style search screen, chosen while the static Urls.IndexSearchType is 1, which
 * shows result cards and a category list that filters them. The flag is set only around the voice
 * hand-off and reset to 0 in finally, because it is shared by every test in the process. The test
 * then checks the card count against the seeded articles, filters to one category, and runs a
 * person search that changes the categories and loads a contact picture.
 */
package com.minonix.iportal.search;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.AppHost;
import com.minonix.iportal.R;
import com.minonix.iportal.pronunciation.BaiduVoiceCustomActivity;
import com.minonix.iportal.util.Urls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The new-style search, its cards and its category list. */
@RunWith(RobolectricTestRunner.class)
public class NewIndexSearchTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        AppHost.login("zhangsan", "123456");
    }

    /**
     * Asks the adapter for a fresh view of each row (convertView null) and joins the category_tv
     * texts with single spaces; trim drops the trailing space, so three categories give "A B C".
     */
    private static String names(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            sb.append(((TextView) row.findViewById(R.id.category_tv)).getText()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void cardsAndCategories() {
        Urls.IndexSearchType = 1;
        NewIndexSearchActivity search;
        try {
            BaiduVoiceCustomActivity voice = host.launch(BaiduVoiceCustomActivity.class);
            ((EditText) voice.findViewById(R.id.voice_result_et)).setText("校");
            voice.findViewById(R.id.voice_done_btn).performClick();
            search = (NewIndexSearchActivity) host.next(voice, 2000);
        } finally {
            // Resetting in finally keeps a failed launch from leaving the new-style search on for
            // later tests.
            Urls.IndexSearchType = 0;
        }
        ListView categories = search.findViewById(R.id.category_listview);
        // Categories arrive with the results, so the test waits until all three are present before
        // reading them.
        assertTrue(AppHost.waitFor(() -> categories.getCount() == 3, 5000));
        assertEquals("全部 文章 应用", names(categories));
        // the article cards and one app card
        assertEquals(IndexSearchTest.articles("校") + 1, IndexSearchTest.rows(search, R.id.new_search_recy));

        // Position 2 is the third category; after filtering, the list holds only the one app card.
        categories.performItemClick(null, 2, 2);
        assertTrue(AppHost.waitFor(() -> IndexSearchTest.rows(search, R.id.new_search_recy) == 1, 5000));
        // the app card's department and description come from the app store's detail
        assertTrue(AppHost.waitFor(() -> AppHost.describe(search).contains("[党委宣传部]")
                && AppHost.describe(search).contains("学校新闻、通知公告"), 5000));
        String screen = AppHost.describe(search);
        assertTrue(screen, screen.contains("[校园新闻]") && screen.contains("[*本应用于2026-01-05上架，截止目前用户访问128次]")
                && screen.contains("学校新闻、通知公告"));

        EditText box = search.findViewById(R.id.sreach_edit);
        box.setText("王五");
        // A search for a person replaces the categories with two entries and shows a contact card.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppHost.waitFor(() -> AppHost.describe(search).contains("[部门：外国语学院]"), 5000));
        assertEquals("全部 个人名录", names(categories));
        screen = AppHost.describe(search);
        assertTrue(screen, screen.contains("[王五]") && screen.contains("[电话：13800000003]") && screen.contains("[状态：在读]"));
        ImageView head = search.findViewById(R.id.contact_iv);
        // The contact picture starts as R.drawable.user; waiting up to 10000 ms for it to come
        // from elsewhere checks that the real picture was loaded.
        assertTrue(AppHost.waitFor(() -> shadowOf(head.getDrawable()).getCreatedFromResId() != R.drawable.user, 10000));
    }
}
