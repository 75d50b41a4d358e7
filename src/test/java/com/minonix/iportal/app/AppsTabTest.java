/*
 * Exercises the apps tab in its grouped-list, service-centre and app-centre layouts, selected by
 * Urls.TargetType, against the PortalStub endpoints. appsTab brings up the main screen on that tab
 * and waits for a given text. find and cell locate an app by its label and its clickable cell, and
 * answer swaps an endpoint's reply for one test and counts its calls. The tall screen qualifier
 * lets more rows lay out, so find and describe can see them.
 */
package com.minonix.iportal.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppHost;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.util.Urls;
import com.minonix.portalstub.AppCenterApi;
import com.minonix.portalstub.PortalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The apps tab (grouped list, service centre, SEU app centre), opening apps, adding collected apps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class AppsTabTest {
    /**
     * A new host per test; tearDown puts back what a test changed on the shared server.
     */
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // TargetType is static and outlives the test. Re-registering the app-centre endpoints
        // replaces any route that answer() or route() overrode.
        Urls.TargetType = 0;
        // the real endpoints again, after a test answered some of them itself
        new AppCenterApi().register(AppHost.server().getServer(), AppHost.server().getStore());
    }

    /**
     * TargetType is set before the launch so the main screen builds the matching layout. An empty
     * shown text matches at once, and the caller then waits on its own.
     */
    private MainActivity appsTab(int targetType, String shown) {
        Urls.TargetType = targetType;
        MainActivity main = host.launch(MainActivity.class);
        find(main.findViewById(R.id.main_tab_bar), "应用").performClick();
        assertTrue(AppHost.describe(main), AppHost.waitFor(() -> AppHost.describe(main).contains(shown), 10000));
        return main;
    }

    // the first view showing this text, and the tap on the cell it is in
    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the characters, so styled text still matches a plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View cell(Activity activity, String appName) {
        View v = find(activity.getWindow().getDecorView(), appName);
        // Climbs from the label to the nearest ancestor with a click listener, which is the app's
        // cell; the label must be on screen for this to work.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static long openedApp(Activity activity) {
        // The opened screen's "app" extra must be a CacheApp; its id identifies which app was
        // opened.
        return ((CacheApp) activity.getIntent().getSerializableExtra("app")).getAppId();
    }

    private static void answer(String path, Object data, AtomicInteger calls) {
        // The route replaces the shared server's handler for the path until tearDown and counts
        // every request it serves.
        AppHost.server().getServer().route(path, req -> {
            calls.incrementAndGet();
            return PortalServer.ok(data);
        });
    }

    @Test
    public void groupedListShowsCategoriesGroupsAndEnterableApps() {
        MainActivity main = appsTab(0, "交通出行");
        String screen = AppHost.describe(main);
        // describe lists texts in view order, so these runs check both the grouping and the order
        // of the apps within it.
        assertTrue(screen, screen.contains("[校园服务] [校园新闻] [办事大厅] [移动办公]"));
        assertTrue(screen, screen.contains("[生活服务] [一卡通] [饭卡充值] [交通出行] [班车] [报修]"));
        // This app must not appear in the grouped list at all.
        assertFalse(screen, screen.contains("旧版教务"));
    }

    @Test
    public void appTappedInTheTabOpensInTheWebAppContainer() {
        MainActivity main = appsTab(0, "图书馆");
        cell(main, "图书馆").performClick();
        Activity next = host.next(main, 5000);
        assertTrue(String.valueOf(next), next instanceof WebAppActivity);
        // 104 is the id the opened app's extra must carry.
        assertEquals(104, openedApp(next));
    }

    @Test
    public void serviceCentreShowsTabsBlocksAndRecommendedApps() {
        // Logged in, so the service centre shows the recommendations for this user.
        AppHost.login("zhangsan", "123456");
        MainActivity main = appsTab(171, "课程表");
        String screen = AppHost.describe(main);
        assertTrue(screen, screen.contains("[服务中心]"));
        assertTrue(screen, screen.contains("[推荐应用] [图书馆] [班车] [报修] [课程表] [校园新闻] [校园服务] [学习工具] [生活服务]"));
        assertTrue(screen, screen.contains("[生活服务] [饭卡充值] [班车] [报修]"));
        // a tab scrolls the list to its category
        cell(main, "生活服务").performClick();
        // find returns the first match in view order, here the tab, and tapping it must move the
        // pager to position 2.
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.tab_viewpager)).getCurrentItem());
    }

    @Test
    public void guestsAreRecommendedOnlyAppsTheyMayOpen() {
        // Without a login the recommendation list must leave out 课程表 but keep 报修.
        MainActivity main = appsTab(171, "校园新闻");
        View recommended = main.findViewById(R.id.recommend_recycler);
        assertTrue(find(recommended, "报修") != null);
        assertNull(find(recommended, "课程表"));
    }

    @Test
    public void seuAppCentreTagsTestApps() {
        MainActivity main = appsTab(201, "报修");
        // test_app_iv marks test apps: shown on two cells and gone on 图书馆.
        assertEquals(View.VISIBLE, cell(main, "新版成绩").findViewById(R.id.test_app_iv).getVisibility());
        assertEquals(View.VISIBLE, cell(main, "移动办公").findViewById(R.id.test_app_iv).getVisibility());
        assertEquals(View.GONE, cell(main, "图书馆").findViewById(R.id.test_app_iv).getVisibility());
        assertTrue(AppHost.describe(main).contains("[学习工具] [图书馆] [课程表] [新版成绩]"));
    }

    @Test
    public void appNeedingLoginAsksGuestsToLogInFirst() {
        MainActivity main = appsTab(201, "饭卡充值");
        cell(main, "饭卡充值").performClick();
        assertTrue(host.next(main, 2000) instanceof LoginActivity);

        AppHost.login("lisi", "123456");
        cell(main, "饭卡充值").performClick();
        // logged in, the native app is asked of the phone, where it is not installed
        assertNull(host.next(main, 500));
    }

    @Test
    public void otherTypesOpenTheirTestVersionFromItsDetails() {
        MainActivity main = appsTab(201, "移动办公");
        cell(main, "移动办公").performClick();
        Activity next = host.next(main, 5000);
        assertTrue(String.valueOf(next), next instanceof WebAppActivity);
        // The WebAppActivity must open app 111 rather than the app behind the tapped cell.
        assertEquals(111, openedApp(next));
    }

    @Test
    public void noCategoriesShowTheEmptyPicture() {
        answer("/mobile/queryAppCategory.mo", new JSONArray(), new AtomicInteger());
        MainActivity main = appsTab(0, "");
        // Both must hold together: the empty picture shown and the list gone.
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.seu_app_rv).getVisibility() == View.GONE, 5000));
    }

    @Test
    public void noAppsShowTheEmptyPicture() {
        JSONObject none = new JSONObject();
        none.put("ranks", new JSONArray());
        answer("/mobile/queryIndexAppAnony.mo", none, new AtomicInteger());
        MainActivity main = appsTab(0, "");
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE, 5000));
        // A condition that never holds turns waitFor into a 500 ms pump of the looper. The list
        // must still be gone afterwards, not brought back by later work.
        AppHost.waitFor(() -> false, 500);
        assertEquals(View.GONE, main.findViewById(R.id.seu_app_rv).getVisibility());
    }

    @Test
    public void failingCategoriesAreNotFetchedOverAndOver() {
        AtomicInteger apps = new AtomicInteger();
        AppHost.server().getServer().route("/mobile/queryAppCategory.mo", req -> PortalServer.fail("暂不可用"));
        JSONObject none = new JSONObject();
        none.put("ranks", new JSONArray());
        answer("/mobile/queryIndexAppAnony.mo", none, apps);
        appsTab(0, "");
        AppHost.waitFor(() -> false, 2000);
        // The failing categories are left alone, and the app list must be asked exactly once in
        // two seconds of pumping.
        assertEquals(1, apps.get());
    }

    @Test
    public void serviceCentreStopsAskingWhenThereAreNoCategories() {
        AtomicInteger calls = new AtomicInteger();
        answer("/mobile/queryAppCategory.mo", new JSONArray(), calls);
        MainActivity main = appsTab(171, "");
        AppHost.waitFor(() -> false, 2000);
        // One category request in two seconds: an empty answer must not trigger more requests.
        assertEquals(1, calls.get());
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_layout).getVisibility());
    }

    @Test
    public void addedAppComesFirstAsACollectedApp() {
        AppHost.login("wangwu", "654321");
        Activity add = host.launch(ShtvuAddAppActivity.class);
        assertTrue(AppHost.waitFor(() -> find(add.getWindow().getDecorView(), "报修") != null, 5000));
        // The label's parent is the row that holds the add button.
        View row = (View) find(add.getWindow().getDecorView(), "报修").getParent();
        row.findViewById(R.id.add_app_tv).performClick();
        assertTrue(AppHost.waitFor(() -> find(add.getWindow().getDecorView(), "已添加") != null, 2000));

        MainActivity main = appsTab(0, "我的收藏");
        // The added app must be listed first under 我的收藏, ahead of 校园服务.
        assertTrue(AppHost.describe(main).contains("[我的收藏] [报修] [校园服务]"));
    }
}
