/*
 * Tests the search within one category, launched directly with an intent whose "category" is "1"
 * for contacts, "2" for articles or "3" for apps, as these tests use them. A starting key and
 * results are optional. The tests cover article paging through onLoadMore, a repeated search
 * restarting at the first page, opening an app or a contact from a row, and the empty state.
 * Loading counts as finished once the loading picture is gone, which is what done checks.
 */
package com.minonix.iportal.search;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.minonix.iportal.AppHost;
import com.minonix.iportal.R;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.msg.ContactUserDetailActivity;
import com.minonix.iportal.util.SettingManager;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The search within one kind (contacts, articles, apps). */
@RunWith(RobolectricTestRunner.class)
public class SingleSearchTest {
    private AppHost host;

    @Before
    public void setUp() {
        // No login here; only the contact test logs in, inside the test itself.
        host = new AppHost();
    }

    private SingleSearchActivity open(String category, String key, ArrayList<?> data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleSearchActivity.class);
        intent.putExtra("category", category);
        // key and data are sent only together; with a null key the screen opens with no starting
        // results and waits for a typed search.
        if (key != null) {
            intent.putExtra("key", key);
            intent.putExtra("data", data);
        }
        return host.launch(SingleSearchActivity.class, intent);
    }

    private static int rows(SingleSearchActivity single) {
        return IndexSearchTest.rows(single, R.id.single_cotegory_recy);
    }

    private static void search(SingleSearchActivity single, String text) {
        EditText box = single.findViewById(R.id.sreach_edit);
        // A null text presses search without touching the box, so whatever the box already holds
        // is searched.
        if (text != null) {
            box.setText(text);
        }
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static boolean done(SingleSearchActivity single) {
        return single.findViewById(R.id.empty_gif_view).getVisibility() == View.GONE;
    }

    @Test
    public void articlesComePageByPageAndANewSearchStartsAgain() {
        int rowCount = SettingManager.rowCount;
        // Page size is the static SettingManager.rowCount; 2 makes each page add two rows, and the
        // old value is restored in finally so later tests keep their page size.
        SettingManager.rowCount = 2;
        try {
            SingleSearchActivity single = open("2", null, null);
            search(single, "校");
            assertTrue(AppHost.waitFor(() -> rows(single) == 2, 5000));
            SmartRefreshLayout refresh = single.findViewById(R.id.refresh_layout);
            // Each onLoadMore appends the next page: 2 rows, then 4, then 6.
            single.onLoadMore(refresh);
            assertTrue(AppHost.waitFor(() -> rows(single) == 4, 5000));
            single.onLoadMore(refresh);
            // A third page can add rows only if more than four articles match.
            assertTrue(IndexSearchTest.articles("校") > 4);
            assertTrue(AppHost.waitFor(() -> rows(single) == 6, 5000));

            // Searching the same word again starts over at page one, back to two rows, instead of
            // appending to the six.
            search(single, "校");
            assertTrue(AppHost.waitFor(() -> done(single) && rows(single) == 2, 5000));
            // Unlike the global search this list has no header, so position 0 is the first
            // article.
            IndexSearchTest.tap(single, R.id.single_cotegory_recy, 0);
            Intent article = shadowOf(single).getNextStartedActivity();
            assertEquals("春季校园开放日图集", article.getStringExtra("articleTitle"));
        } finally {
            SettingManager.rowCount = rowCount;
        }
    }

    @Test
    public void appsOpenAndASearchThatFindsNothing() {
        SingleSearchActivity single = open("3", null, null);
        search(single, "办事");
        // the test version cannot be entered
        assertTrue(AppHost.waitFor(() -> done(single) && rows(single) == 1, 5000));
        assertTrue(AppHost.describe(single).contains("[办事大厅]"));
        // a web app opens in the web-app container
        IndexSearchTest.tap(single, R.id.single_cotegory_recy, 0);
        WebAppActivity web = (WebAppActivity) host.next(single, 5000);
        // The app row opens the web-app container with the app whose id is 102.
        assertEquals(102L, ((CacheApp) web.getIntent().getSerializableExtra("app")).getAppId());

        search(single, "没有这样的应用");
        assertTrue(AppHost.waitFor(() -> done(single), 5000));
        assertEquals(0, rows(single));
        // A search with no match leaves zero rows, shows the no-data picture and hides the refresh
        // layout.
        assertEquals(View.VISIBLE, single.findViewById(R.id.no_data_iv).getVisibility());
        assertEquals(View.GONE, single.findViewById(R.id.refresh_layout).getVisibility());
    }

    @Test
    public void contactsFromSeeMoreSearchTheirKeywordAgain() {
        AppHost.login("zhangsan", "123456");
        ArrayList<SearchSimpleUser> found = new ArrayList<>();
        for (String[] u : new String[][]{{"2", "李四"}, {"3", "王五"}}) {
            SearchSimpleUser user = new SearchSimpleUser();
            user.userId = u[0];
            user.userName = u[1];
            user.deptName = "";
            found.add(user);
        }
        SingleSearchActivity single = open("1", "lisi", found);
        // The two rows come straight from the data extra, before any search has run.
        assertEquals(2, rows(single));
        // searched again without editing the box: the keyword it came with
        search(single, null);
        // Searching with the carried key gives one row.
        assertTrue(AppHost.waitFor(() -> done(single) && rows(single) == 1, 5000));
        IndexSearchTest.tap(single, R.id.single_cotegory_recy, 0);
        Intent detail = shadowOf(single).getNextStartedActivity();
        assertEquals(ContactUserDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The userId "2", a string on SearchSimpleUser, reaches the detail screen as the long 2.
        assertEquals(2L, detail.getLongExtra("user", 0));
    }
}
