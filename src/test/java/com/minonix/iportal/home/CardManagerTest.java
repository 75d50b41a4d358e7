/*
 * Robolectric test of the card manager opened from the home screen's footer, on a 360 by 2000 dp
 * screen so the whole home list lays out. It logs in, waits for the home's two web cards, removes
 * a card, adds another from the addable list, and checks the manager's lists, the started web app,
 * the pages the home then loads and the stored index order. tearDown clears the static isOpening
 * flag and disconnects the shared chat connection so neither carries into other tests.
 */
package com.minonix.iportal.home;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.minonix.iportal.AppHost;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.component.ComponentConfigActivity;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.AppOperationUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.minonix.iportal.home.HomeScreens.cardPages;
import static com.minonix.iportal.home.HomeScreens.click;
import static com.minonix.iportal.home.HomeScreens.home;
import static com.minonix.iportal.home.HomeScreens.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The card manager reached from the home's "add card" footer: remove and add cards. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class CardManagerTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        AppCollectUtil.isOpening = false;
        // the login connected the chat as this test's user
        XMPPManager.getInstance().disconnect();
    }

    /**
     * Card names from index entries in list order, for comparing the stored index with an expected
     * sequence.
     */
    private static List<String> names(List<Component> cards) {
        List<String> names = new ArrayList<>();
        for (Component card : cards) {
            names.add(card.getName());
        }
        return names;
    }

    /**
     * Reads names from the adapter rather than from views, so rows need not be laid out.
     */
    private static List<String> shown(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Component) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void cardsAreRemovedAndAddedKeepingTheirOrder() {
        AppHost.login("zhangsan", "123456");
        MainActivity main = home(host);
        // The home shows two web cards after login; up to 10 seconds are allowed for them to load.
        assertTrue(AppHost.waitFor(() -> cardPages(main).size() == 2, 10000));
        main.findViewById(R.id.add_bot_base).performClick();
        Activity manager = host.next(main, 2000);
        assertTrue(manager instanceof ComponentConfigActivity);

        ListView added = manager.findViewById(R.id.added_componment_recy);
        RecyclerView addable = manager.findViewById(R.id.unadd_componment_recy);
        assertEquals(Arrays.asList("今日日程", "校园卡余额"), shown(added));
        // The addable list fills asynchronously and starts with exactly one card, whose name
        // appears in brackets in the described tree.
        assertTrue(AppHost.waitFor(() -> addable.getAdapter().getItemCount() == 1, 10000));
        assertTrue(AppHost.describe(manager).contains("[借阅到期]"));

        // a fixed card stays; another goes back to the cards that may be added
        added.getAdapter().getView(0, null, added).findViewById(R.id.component_delete).performClick();
        added.getAdapter().getView(1, null, added).findViewById(R.id.component_delete).performClick();
        assertEquals(Arrays.asList("今日日程"), shown(added));
        assertTrue(AppHost.waitFor(() -> addable.getAdapter().getItemCount() == 2, 10000));

        // adding a card of an app not installed yet: the app is installed and opened, its card last
        addable.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.component_add).performClick();
        assertTrue(AppHost.waitFor(() -> shown(added).size() == 2, 10000));
        assertEquals(Arrays.asList("今日日程", "借阅到期"), shown(added));
        Intent opened = shadowOf(manager).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), opened.getComponent().getClassName());

        // Finishing closes the manager; the home then shows the pages of apps 201 and 203, and the
        // stored index keeps the three fixed entries ahead of the two cards.
        click(manager, "完成");
        assertTrue(manager.isFinishing());
        assertTrue(AppHost.waitFor(() -> cardPages(main).equals(Arrays.asList(page(201), page(203))), 10000));
        assertEquals(Arrays.asList("新闻", "我的应用", "我的收藏", "今日日程", "借阅到期"), names(AppOperationUtil.queryIndex()));
    }
}
