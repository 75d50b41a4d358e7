/*
 * Robolectric tests of the browse history and the points screens, reached through an entry on the
 * mine screen or by launching the points screen directly. The balance helper recomputes the
 * expected points by summing the stub server's integral records, so the numbers on screen are
 * checked against the store rather than against fixed values. The exchange tests change the store
 * and one ware's price, and the price is restored in a finally block.
 */
package com.minonix.iportal.home;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppHost;
import com.minonix.iportal.R;
import com.minonix.iportal.customized.BrowseRecordsActivity;
import com.minonix.iportal.customized.IntegralActivity;
import com.minonix.iportal.customized.IntegralDetailActivity;
import com.minonix.iportal.mine.MineActivity;
import com.minonix.iportal.news.ArticleDetailActivity;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.portalstub.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The browse history and the points centre, reached from the mine screen. */
@RunWith(RobolectricTestRunner.class)
public class PointsAndHistoryTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // the login connected the chat as this test's user
        XMPPManager.getInstance().disconnect();
    }

    /**
     * Launches the mine screen, clicks the entry with the given view id, and returns the activity
     * that click started within 2000 ms.
     */
    private Activity fromMine(int entry) {
        Activity mine = host.launch(MineActivity.class);
        mine.findViewById(entry).performClick();
        return host.next(mine, 2000);
    }

    /**
     * Sums the score of every integralRecords row for the login name; with no rows the balance is
     * 0.
     */
    private static int balance(String loginName) {
        int sum = 0;
        for (JSONObject row : AppHost.server().getStore().findAll("integralRecords", "loginName", loginName)) {
            sum += row.getIntValue("score");
        }
        return sum;
    }

    @Test
    public void historyListsTheUsersArticlesAndOpensOne() {
        AppHost.login("zhangsan", "123456");
        Activity history = fromMine(R.id.mine_browse_records);
        RecyclerView rv = history.findViewById(R.id.brows_rv);
        assertTrue(AppHost.waitFor(() -> rv.getAdapter().getItemCount() == 2, 5000));
        assertTrue(AppHost.describe(history).contains("[新校区图书馆落成启用] [最近浏览时间：2026-01-03 09:30]"));
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = org.robolectric.Shadows.shadowOf(history).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), opened.getComponent().getClassName());
        // the local key of an article, of its server id and column id
        assertEquals(5001000011L, opened.getLongExtra("articleId", 0));
        assertEquals(1L, opened.getLongExtra("siteId", 0));
    }

    @Test
    public void pointsCentreShowsBalanceAndExchangeLowersIt() {
        AppHost.login("lisi", "123456");
        // The HasIntegral flag is saved as "1" before the mine screen opens and before the points
        // entry is clicked.
        PreferenceUtil.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).savePersistSys("HasIntegral", "1");
        Activity centre = fromMine(R.id.mine_integral);
        assertTrue(centre instanceof IntegralActivity);
        TextView balance = centre.findViewById(R.id.integral_tv);
        int before = balance("lisi");
        assertTrue(AppHost.waitFor(() -> String.valueOf(before).equals(balance.getText().toString()), 5000));
        RecyclerView wares = centre.findViewById(R.id.rv);
        assertTrue(AppHost.waitFor(() -> wares.getAdapter().getItemCount() == 3, 5000));
        assertTrue(AppHost.describe(centre).contains("[校园纪念徽章] [20东豆]"));

        // Exchanges the first ware, the badge priced at 20, so both the screen and the store sum
        // should drop by exactly 20.
        wares.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ware_exchange).performClick();
        assertTrue(AppHost.waitFor(() -> String.valueOf(before - 20).equals(balance.getText().toString()), 5000));
        assertEquals(before - 20, balance("lisi"));
        // The exchange shows a custom toast view, so the amount is read from that view and not
        // from the toast text.
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals("-20", ((TextView) toast.findViewById(R.id.toast_integral_amount)).getText().toString());

        // the details list the exchange
        centre.findViewById(R.id.points_details_tv).performClick();
        Activity details = host.next(centre, 2000);
        assertTrue(details instanceof IntegralDetailActivity);
        assertTrue(AppHost.waitFor(() -> AppHost.describe(details).contains("[兑换校园纪念徽章]"), 5000));
    }

    @Test
    public void exchangeBeyondTheBalanceIsRefused() {
        AppHost.login("lisi", "123456");
        Store store = AppHost.server().getStore();
        int before = balance("lisi");
        JSONObject cup = store.get("wares", 3);
        int price = cup.getIntValue("score");
        // Prices ware 3 one point above the current balance, the smallest price the balance cannot
        // cover.
        cup.put("score", before + 1);
        try {
            Activity centre = host.launch(IntegralActivity.class);
            RecyclerView wares = centre.findViewById(R.id.rv);
            assertTrue(AppHost.waitFor(() -> wares.getAdapter().getItemCount() == 3, 5000));
            // Position 2 is the third row, expected to be ware 3.
            wares.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ware_exchange).performClick();
            assertTrue(AppHost.waitFor(() -> "积分不足".equals(ShadowToast.getTextOfLatestToast()), 5000));
            assertEquals(before, balance("lisi"));
        } finally {
            // Restores the price because the store is reached through a static accessor and can
            // outlive this test.
            cup.put("score", price);
        }
    }
}
