/*
 * Tests the global search screen that a finished voice search opens. It checks how the article,
 * app and contact sections fill, what tapping a row opens, and the empty state. Each test logs in
 * during setUp and reaches the screen through voiceSearch, which types words into the voice screen
 * and waits for loading to end. The static helpers articles, rows and tap are also called by the
 * new-style and single-category search tests, so changing them changes those tests too.
 */
package com.minonix.iportal.search;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.minonix.iportal.AppHost;
import com.minonix.iportal.R;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.news.ArticleDetailActivity;
import com.minonix.iportal.pronunciation.BaiduVoiceCustomActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The global search with its preview sections, reached from the voice search. */
@RunWith(RobolectricTestRunner.class)
public class IndexSearchTest {
    /**
     * A fresh host per test; every launch and hand-off to the next activity goes through it.
     */
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        AppHost.login("zhangsan", "123456");
    }

    /** How many seeded news articles have the word in their title. */
    static int articles(String word) {
        // Counts come from the seeded store, not a fixed number, so the expected row counts follow
        // whatever news data the server holds.
        int n = 0;
        for (com.alibaba.fastjson.JSONObject a : AppHost.server().getStore().table("newsArticles")) {
            n += a.getString("title").contains(word) ? 1 : 0;
        }
        return n;
    }

    static int rows(Activity activity, int id) {
        // The adapter count includes section headers and "see more" rows, not only results.
        return ((RecyclerView) activity.findViewById(id)).getAdapter().getItemCount();
    }

    static void tap(Activity activity, int id, int position) {
        RecyclerView list = activity.findViewById(id);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so only rows
        // on screen can be tapped; idle then lets the click's work run before the caller checks
        // anything.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppHost.idle();
    }

    private IndexSearchActivity voiceSearch(String words) {
        BaiduVoiceCustomActivity voice = host.launch(BaiduVoiceCustomActivity.class);
        ((EditText) voice.findViewById(R.id.voice_result_et)).setText(words);
        voice.findViewById(R.id.voice_done_btn).performClick();
        // The results screen must follow within 2000 ms and the voice screen must be finishing, so
        // the voice screen hands off rather than staying underneath.
        IndexSearchActivity search = (IndexSearchActivity) host.next(voice, 2000);
        assertTrue(voice.isFinishing());
        // The loading picture disappearing is the signal that results have arrived; rows are read
        // only after this.
        assertTrue(AppHost.waitFor(() -> search.findViewById(R.id.empty_gif_view).getVisibility() == View.GONE, 5000));
        return search;
    }

    @Test
    public void sectionsShowThreeRowsAndSeeMore() {
        IndexSearchActivity search = voiceSearch("校");
        assertEquals("校", ((EditText) search.findViewById(R.id.sreach_edit)).getText().toString());
        // more than two articles: header, three rows, "see more"; one app: header and the row;
        // no contact
        assertTrue(articles("校") > 3);
        // Five rows are the header, three article rows and "see more": the preview stops at three
        // even when more articles match.
        assertEquals(5, rows(search, R.id.article_recy));
        // Two rows are the header plus the single matching app.
        assertEquals(2, rows(search, R.id.app_recy));
        assertEquals(0, rows(search, R.id.contact_recy));
        String screen = AppHost.describe(search);
        assertTrue(screen, screen.contains("[相关文章]") && screen.contains("[查看更多文章]")
                && screen.contains("[应用]") && screen.contains("[校园新闻]") && !screen.contains("[查看更多应用]"));

        // Position 1 is the first article, because position 0 is the section header.
        tap(search, R.id.article_recy, 1);
        Intent article = shadowOf(search).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("春季校园开放日图集", article.getStringExtra("articleTitle"));

        // "see more" hands all of them on to the search within articles
        tap(search, R.id.article_recy, 4);
        // Position 4 is "see more" (0 header, 1 to 3 articles); it opens the single search with
        // category "2", the key, and every matching article in data, not just the three shown.
        SingleSearchActivity single = (SingleSearchActivity) host.next(search, 2000);
        assertEquals("2", single.getIntent().getStringExtra("category"));
        assertEquals("校", single.getIntent().getStringExtra("key"));
        assertEquals(articles("校"), ((List<?>) single.getIntent().getSerializableExtra("data")).size());
        assertEquals(articles("校"), rows(single, R.id.single_cotegory_recy));
    }

    @Test
    public void appRowOpensTheApp() {
        IndexSearchActivity search = voiceSearch("新闻");
        // A header and one app row; the tap below uses position 1, the app row itself.
        assertEquals(2, rows(search, R.id.app_recy));
        tap(search, R.id.app_recy, 1);
        WebAppActivity web = (WebAppActivity) host.next(search, 2000);
        assertEquals("校园新闻", ((CacheApp) web.getIntent().getSerializableExtra("app")).getAppName());
    }

    @Test
    public void aTestAppIsTagged() {
        IndexSearchActivity search = voiceSearch("新版");
        RecyclerView apps = search.findViewById(R.id.app_recy);
        // Position 1 is the first app row; the row's test_signal_index view is what marks a test
        // app.
        View row = apps.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(AppHost.describe(search).contains("[新版成绩]"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.test_signal_index).getVisibility());
    }

    @Test
    public void nothingFound() {
        IndexSearchActivity search = voiceSearch("没有这样的内容");
        // With no match the no-data picture replaces the result scroll view.
        assertEquals(View.VISIBLE, search.findViewById(R.id.no_data_iv).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.index_search_scroll).getVisibility());

        EditText box = search.findViewById(R.id.sreach_edit);
        box.setText("王");
        // The IME search action runs a new search on the same screen, and a result hides the
        // no-data picture again.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppHost.waitFor(() -> rows(search, R.id.contact_recy) == 2, 5000));
        assertEquals(View.GONE, search.findViewById(R.id.no_data_iv).getVisibility());
    }
}
