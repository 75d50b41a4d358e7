/*
 * Robolectric tests that drive the home tab of MainActivity against the stub portal server behind
 * AppHost. They check which cards, shortcuts and tabs appear, and which screen each tap starts.
 * Every test gets a fresh AppHost, and the HomeScreens helpers open the home and read its card
 * pages. AppHost.waitFor polls for results that load asynchronously, up to the given timeout.
 * Tests that edit the shared server store (homeDefaults, users, apps) undo the edit in a finally
 * block, so later tests see the same data even when an assertion fails.
 */
package com.minonix.iportal.home;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppHost;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.WelcomeActivity;
import com.minonix.iportal.app.ShtvuAddAppActivity;
import com.minonix.iportal.component.ComponentConfigActivity;
import com.minonix.iportal.event.RefreshIndexComponentEvent;
import com.minonix.iportal.mine.MineActivity;
import com.minonix.iportal.news.ArticleDetailActivity;
import com.minonix.iportal.pronunciation.BaiduVoiceCustomActivity;
import com.minonix.iportal.search.IndexSearchActivity;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.zxing.client.MipcaActivityCapture;
import com.minonix.portalstub.Store;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.minonix.iportal.home.HomeScreens.cardPages;
import static com.minonix.iportal.home.HomeScreens.click;
import static com.minonix.iportal.home.HomeScreens.findText;
import static com.minonix.iportal.home.HomeScreens.home;
import static com.minonix.iportal.home.HomeScreens.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home tab: default apps and cards, toolbar, shortcuts, banner, cards' actions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class HomeTest {
    /**
     * Replaced in setUp before every test, so no test reuses another's host.
     */
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Both fields are static and outlive a test in the same JVM: two tests set HasInitBar to
        // 1, and a refused login sets isKick, so both go back to their defaults here.
        Urls.HasInitBar = 0;
        MainActivity.isKick = false;
        // the login connected the chat as this test's user
        XMPPManager.getInstance().disconnect();
    }

    /**
     * The app's singleton preference store for the Robolectric application. Tests read the flags
     * the app writes into it and write keys that steer the next screen.
     */
    private static PreferenceUtil pref() {
        return PreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Flattens the screen into one string of bracketed labels. Tests compare indexOf positions in
     * it to check the order of cards on screen, and pass it as the failure message so the whole
     * screen is printed.
     */
    private static String text(Activity activity) {
        return AppHost.describe(activity);
    }

    /** The screen the given one started last, by its class. */
    private static Intent started(Activity from) {
        // getNextStartedActivity removes the intent from the shadow's queue. Calls in a row
        // therefore see successive starts, one tap after another, and an empty queue fails with
        // "nothing started".
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started", intent != null);
        return intent;
    }

    @Test
    public void anonymousHomeShowsDefaultCardsMarkerAndLoginCard() {
        MainActivity main = home(host);
        // The anonymous defaults are installed asynchronously, so the test waits up to 10 s for
        // the single card page before reading the screen.
        assertTrue(AppHost.waitFor(() -> cardPages(main).size() == 1, 10000));
        // only the card of the app anyone may open; the chain of installs ended in a reload
        assertEquals(Arrays.asList(page(201)), cardPages(main));
        // The app writes "1" under this key once the anonymous default apps are installed.
        assertEquals("1", pref().queryPersistSysString("anonyHasDefaultApp"));
        String t = text(main);
        assertTrue(t, t.indexOf("[新校区图书馆落成启用]") < t.indexOf("[我的应用] [日程助手] [全部]"));
        // the "mine focus" marker stands before the first web card, the login card at the end
        assertTrue(t, t.indexOf("[应用收藏]") < t.indexOf("[我的关注] [管理]"));
        assertTrue(t, t.indexOf("[我的关注] [管理]") < t.indexOf("[登录后查看更多内容] [登录]"));
        assertTrue(t, t.indexOf("[登录]") < t.indexOf("[添加卡片]"));
    }

    @Test
    public void loggedInHomeGetsTheUsersDefaultsOnce() {
        // The login comes before the home opens, so the first load already uses this user's
        // defaults.
        AppHost.login("zhangsan", "123456");
        MainActivity main = home(host);
        // the card of the app that needs the login is signed with the user's code
        assertTrue(AppHost.waitFor(() -> cardPages(main).size() == 2, 10000));
        assertEquals(Arrays.asList(page(201), page(202)), cardPages(main));
        assertFalse(text(main).contains("[登录后查看更多内容]"));
        // Marks the user's defaults as fetched; the refresh below has to honour it.
        assertEquals("1", pref().queryPersistSysHasDefString("Get_Default_App_URL"));

        // fetched once: a refresh reads the stored cards, whatever the portal says now
        JSONObject defaults = AppHost.server().getStore().object("homeDefaults");
        // The store hands back its live objects, so emptying apps changes what the server would
        // answer. If the refresh fetched again, the cards would vanish; keeping two cards proves
        // the stored ones were read.
        JSONArray apps = defaults.getJSONArray("apps");
        defaults.put("apps", new JSONArray());
        try {
            ((SmartRefreshLayout) main.findViewById(R.id.pull_to_refresh)).autoRefresh();
            // A condition that is never true turns waitFor into a fixed 1 s pause, which lets the
            // refresh finish before the check.
            AppHost.waitFor(() -> false, 1000);
            assertEquals(Arrays.asList(page(201), page(202)), cardPages(main));
        } finally {
            // Puts the original array back even when an assertion failed, so other tests get the
            // usual defaults.
            defaults.put("apps", apps);
        }
    }

    @Test
    public void anonymousDefaultsAreFetchedAgainOnlyAfter120Minutes() {
        MainActivity main = home(host);
        assertTrue(AppHost.waitFor(() -> cardPages(main).size() == 1, 10000));
        JSONArray widgets = AppHost.server().getStore().object("homeDefaults").getJSONArray("widgets");
        // The fastjson ordered constructor keeps the keys in insertion order.
        JSONObject recommend = new JSONObject(true);
        recommend.put("id", "6");
        recommend.put("index", "1");
        recommend.put("sort", "4");
        // Widget id 6 is added only on the server. Its card (推荐应用) can appear only after the home
        // fetches the defaults again.
        widgets.add(recommend);
        try {
            // The refresh event reloads the home. The last fetch was moments ago, so the new
            // widget must stay absent.
            EventBus.getDefault().post(new RefreshIndexComponentEvent());
            AppHost.waitFor(() -> false, 1000);
            assertFalse(text(main).contains("[推荐应用]"));

            // the last fetch 121 minutes ago
            pref().saveCacheUser("indexDefaultUrl", System.currentTimeMillis() - 121 * 60 * 1000L);
            // The stored fetch time now lies 121 × 60 × 1000 = 7,260,000 ms back, just past 120
            // minutes, so the same event has to fetch the defaults again.
            EventBus.getDefault().post(new RefreshIndexComponentEvent());
            assertTrue(AppHost.waitFor(() -> text(main).contains("[推荐应用]"), 10000));
        } finally {
            widgets.remove(recommend);
        }
    }

    @Test
    public void refusedDefaultsLogTheUserOut() {
        Store store = AppHost.server().getStore();
        // Flags the user row with id 3 as locked before the login; the finally block removes the
        // flag.
        store.get("users", 3).put("locked", true);
        try {
            AppHost.login("wangwu", "654321");
            host.launch(MainActivity.class);
            // A refused defaults request must clear the current user, set MainActivity.isKick and
            // show the reconnect toast.
            assertTrue(AppHost.waitFor(() -> SeuMobileUtil.getCurrentUser() == null, 10000));
            assertTrue(MainActivity.isKick);
            assertTrue(ShadowToast.showedToast("无法连接服务器，请重新登录"));
        } finally {
            store.get("users", 3).remove("locked");
        }
    }

    @Test
    public void navigationBarDecidesTheTabsAndShortcutsOpen() {
        // Turns on the navigation bar configuration; tearDown turns it off again.
        Urls.HasInitBar = 1;
        MainActivity first = home(host);
        assertTrue(AppHost.waitFor(() -> text(first).contains("[扫一扫] [消息] [日程助手]"), 10000));
        // The bar type the server sent is stored under InitUtil.BAR_TYPE.
        assertEquals("个人+全搜索", pref().queryPersistSysHasDefString(InitUtil.BAR_TYPE));

        // the shortcuts open the scanner and, by its package, an app
        click(first, "扫一扫");
        assertEquals(MipcaActivityCapture.class.getName(), started(first).getComponent().getClassName());
        click(first, "日程助手");
        // peekNextStartedActivity leaves the intent in the queue. The app start happens
        // asynchronously, so the queue is polled for up to 5 s.
        assertTrue(AppHost.waitFor(() -> {
            Intent next = shadowOf(first).peekNextStartedActivity();
            return next != null && WebAppActivity.class.getName().equals(next.getComponent().getClassName());
        }, 5000));

        // the next start builds the bar's tabs in its order
        MainActivity main = host.launch(MainActivity.class);
        // A second launch builds its tab bar from the stored configuration.
        ViewGroup bar = main.findViewById(R.id.main_tab_bar);
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Each tab's text is followed by a space, which is why the expected string ends in
            // one.
            tabs.append(((android.widget.TextView) bar.getChildAt(i)).getText()).append(' ');
        }
        assertEquals("首页 应用 新闻 消息 ", tabs.toString());
    }

    @Test
    public void toolbarOpensMineSearchVoiceAndTheScanner() {
        MainActivity main = home(host);
        // Each performClick starts exactly one screen, and started consumes it before the next
        // tap.
        main.findViewById(R.id.head_shiep).performClick();
        assertEquals(MineActivity.class.getName(), started(main).getComponent().getClassName());
        main.findViewById(R.id.et_search).performClick();
        assertEquals(IndexSearchActivity.class.getName(), started(main).getComponent().getClassName());
        main.findViewById(R.id.voice_search_iv).performClick();
        assertEquals(BaiduVoiceCustomActivity.class.getName(), started(main).getComponent().getClassName());

        // a toolbar with the right-hand menu: its scan entry
        pref().savePersistSysHasDef(InitUtil.BAR_TYPE, "搜索+左右功能入口");
        // A new home reads the bar type just saved and shows the right-hand menu icon R.id.iv.
        MainActivity withMenu = home(host);
        withMenu.findViewById(R.id.iv).performClick();
        // The menu opens as a PopupWindow, which is looked up through the application's shadow
        // rather than the activity's.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        // The popup's content is measured and laid out by hand, at most 600 by 600, so its views
        // have sizes before click searches them for the scan entry.
        content.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        click(content, "扫一扫");
        assertEquals(MipcaActivityCapture.class.getName(), started(withMenu).getComponent().getClassName());
    }

    @Test
    public void cardsOpenTheirArticleAppManagerAndLogin() {
        MainActivity main = home(host);
        assertTrue(AppHost.waitFor(() -> cardPages(main).size() == 1, 10000));
        click(main, "新校区图书馆落成启用");
        Intent article = started(main);
        assertEquals(ArticleDetailActivity.class.getName(), article.getComponent().getClassName());
        // The article card passes its ids as long extras; 0 is the default that would show up if
        // an extra were missing.
        assertEquals(5001L, article.getLongExtra("articleId", 0));
        assertEquals(1L, article.getLongExtra("siteId", 0));

        click(main, "日程助手");
        Intent app = started(main);
        assertEquals(WebAppActivity.class.getName(), app.getComponent().getClassName());
        assertEquals("日程助手", ((com.minonix.iportal.db.app.MicroApp) app.getSerializableExtra("microapp")).getAppName());
        // A static flag in AppCollectUtil, cleared after the app start and before the next taps.
        com.minonix.iportal.util.AppCollectUtil.isOpening = false;

        // anonymous: the login card and the manager both ask for the login
        click(main, "登录");
        assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
        click(main, "管理");
        assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void loggingInWhileOnTheHomeReloadsIt() {
        // The activity is built through a controller, not host.launch, so the test can pause and
        // resume the same instance as if returning from the login screen.
        org.robolectric.android.controller.ActivityController<MainActivity> screen =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        assertTrue(AppHost.waitFor(() -> cardPages(main).size() == 1, 10000));
        AppHost.login("zhangsan", "123456");
        // back on the home after the login screen
        screen.pause().resume();
        // The resume alone must reload the home with the user's two cards.
        assertTrue(AppHost.waitFor(() -> cardPages(main).size() == 2, 10000));
        assertFalse(text(main).contains("[登录后查看更多内容]"));
        click(main, "管理");
        // Once logged in, the manager opens ComponentConfigActivity instead of the login screen.
        assertEquals(ComponentConfigActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void collectedAppsShowOnTheCollectCard() {
        AppHost.login("lisi", "123456");
        // The add-app list loads asynchronously. The row holding "班车" is found by its text, and
        // the add button inside that row is tapped.
        Activity add = host.launch(ShtvuAddAppActivity.class);
        assertTrue(AppHost.waitFor(() -> findText(add.getWindow().getDecorView(), "班车") != null, 5000));
        ((View) findText(add.getWindow().getDecorView(), "班车").getParent()).findViewById(R.id.add_app_tv).performClick();

        // the start takes the client configuration, with the collect card's rows
        pref().savePersistSys(SeuMobileUtil.NEED_PRIVACY_TAG, true);
        // host.next waits up to 10 s for the screen the welcome screen starts, which must be
        // MainActivity.
        Activity main = host.next(host.launch(WelcomeActivity.class), 10000);
        assertTrue(main instanceof MainActivity);
        assertTrue(AppHost.waitFor(() -> text(main).contains("[应用收藏] [添加] [班车]"), 10000));
    }

    @Test
    public void guestSeesTheCardOfAnAppOpenToAnyone() {
        Store store = AppHost.server().getStore();
        JSONArray apps = store.object("homeDefaults").getJSONArray("apps");
        // a default app of auth type 3 whose card is on the home page
        JSONObject card = store.find("apps", "appId", 203).getJSONObject("component").getJSONArray("widget").getJSONObject(0);
        apps.add(203);
        card.put("index", "1");
        try {
            MainActivity main = home(host);
            assertTrue(AppHost.waitFor(() -> cardPages(main).size() == 2, 10000));
            assertEquals(Arrays.asList(page(201), page(203)), cardPages(main));
        } finally {
            // Integer.valueOf makes remove go by value; remove(203) with an int would remove by
            // index from the JSONArray list.
            apps.remove(Integer.valueOf(203));
            card.put("index", "0");
        }
    }

    @Test
    public void installsGoOnPastADefaultAppWithoutACard() {
        JSONArray apps = AppHost.server().getStore().object("homeDefaults").getJSONArray("apps");
        // App 101 is put first and has no card. The chain of installs has to carry on past it and
        // still reach the app with a card.
        apps.add(0, 101);
        try {
            MainActivity main = home(host);
            assertTrue(AppHost.waitFor(() -> cardPages(main).size() == 1, 10000));
            assertEquals("1", pref().queryPersistSysString("anonyHasDefaultApp"));
            assertTrue(text(main), text(main).contains("[我的应用] [校园新闻] [日程助手]"));
        } finally {
            // Removal by value again, to undo the insert at index 0.
            apps.remove(Integer.valueOf(101));
        }
    }

    @Test
    public void aShortcutOpensItsAppOnce() {
        Urls.HasInitBar = 1;
        MainActivity main = home(host);
        assertTrue(AppHost.waitFor(() -> text(main).contains("[扫一扫] [消息] [日程助手]"), 10000));
        click(main, "日程助手");
        assertTrue(AppHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 5000));
        // A 500 ms pause gives any second start time to arrive. started then consumes one intent,
        // and the next null proves there was only one.
        AppHost.waitFor(() -> false, 500);
        assertEquals(WebAppActivity.class.getName(), started(main).getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
