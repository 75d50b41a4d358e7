/*
 * Checks the remind tab's pages: the undealt-affairs list, the two tracker pages shown in web
 * views, the message page, and the cards that open the processed and flow screens. setUp opens the
 * main screen, chooses the remind tab by its label and keeps the RemindFragment found among the
 * shown fragments. The tests reach every view through that fragment and its pager.
 */
package com.minonix.iportal.remind;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.minonix.iportal.AppHost;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.msg.MessageFragment;
import com.minonix.iportal.view.SeuWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The remind tab, its affairs, tracker pages and the processed/flow screens. */
@RunWith(RobolectricTestRunner.class)
public class RemindTest {
    private AppHost host;
    private Activity main;
    private RemindFragment remind;

    @Before
    public void setUp() {
        host = new AppHost();
        AppHost.login("zhangsan", "123456");
        main = host.launch(MainActivity.class);
        ViewGroup bar = main.findViewById(R.id.main_tab_bar);
        // Every child of the tab bar is cast to TextView to read its label.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if ("提醒".equals(((TextView) bar.getChildAt(i)).getText().toString())) {
                bar.getChildAt(i).performClick();
            }
        }
        // Runs the tab change so the fragment has been added before it is looked for.
        AppHost.idle();
        // The last RemindFragment among the shown fragments is kept; it stays null if the tab was
        // never shown.
        for (androidx.fragment.app.Fragment f : ((MainActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof RemindFragment) {
                remind = (RemindFragment) f;
            }
        }
    }

    private ViewPager pager() {
        return remind.getView().findViewById(R.id.remind_vp);
    }

    @Test
    public void affairsListTheUndealtItems() {
        // Four pages: affairs, two tracker pages and messages.
        assertEquals(4, pager().getAdapter().getCount());
        assertEquals("事务 0", pager().getAdapter().getPageTitle(0));
        assertTrue(pager().getAdapter().instantiateItem(pager(), 3) instanceof MessageFragment);
        ListView list = remind.getView().findViewById(R.id.undealt_list);
        // The undealt list fills from a portal call, so its count is polled for up to five
        // seconds.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 2, 5000));
        // Builds the row views so their text can be searched.
        shadowOf(list).populateItems();
        assertTrue(shadowOf(list).findIndexOfItemContainingText("请假申请待审批") >= 0);
    }

    @Test
    public void trackerTabsLoadTheirPages() {
        // The tracker web views load only once their page is chosen, so each selection is followed
        // by an idle.
        pager().setCurrentItem(1);
        AppHost.idle();
        SeuWebView zentao = remind.getView().findViewById(R.id.zentao_wv);
        assertEquals("http://portal.example:1190/_web/chandao/www/app/page/index.html", shadowOf(zentao).getLastLoadedUrl());
        pager().setCurrentItem(2);
        AppHost.idle();
        SeuWebView bug = remind.getView().findViewById(R.id.bug_wv);
        assertEquals("http://portal.example:1190/_web/bug/www/app/page/index.html", shadowOf(bug).getLastLoadedUrl());
    }

    @Test
    public void cardsOpenProcessedAndFlowScreens() {
        View processed = remind.getView().findViewById(R.id.processed_cv);
        processed.performClick();
        // host.next returns the screen the card tap started, waiting up to two seconds.
        Activity done = host.next(main, 2000);
        assertTrue(done instanceof ProcessedActivity);
        assertTrue(AppHost.describe(done).contains("已办事项"));
        remind.getView().findViewById(R.id.flow_path_cv).performClick();
        Activity flow = host.next(main, 2000);
        assertTrue(flow instanceof FlowPathActivity);
        assertTrue(AppHost.describe(flow).contains("流程跟踪"));
    }
}
