/*
 * Tests WebAppActivity, the container that shows a portal app's page in a WebView, and the JS
 * services its pages reach. Apps open from their server record, converted as the app centre does,
 * or from a bare address and name. The shadow WebView records what was loaded and evaluated, so
 * tests read those and use pageAnswers in place of the page's reply. Services are reached either
 * through a service class's call method, with a list collecting each JsCall.Result, or through the
 * iPortal bridge via exec, whose answer is loaded back as a javascript: URL.
 */
package com.minonix.iportal.webapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.minonix.iportal.AppHost;
import com.minonix.iportal.FingerprintIdentificationActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UserMicroApp;
import com.minonix.iportal.mine.face.FrontCameraActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.publication.SelectArticlePicWindow;
import com.minonix.iportal.service.js.AjaxCall;
import com.minonix.iportal.service.js.CurrentPositionServiceCall;
import com.minonix.iportal.service.js.EventListenerCall;
import com.minonix.iportal.service.js.FileChooseActivity;
import com.minonix.iportal.service.js.JsCall;
import com.minonix.iportal.service.js.JsInterface;
import com.minonix.iportal.service.js.NavigationCall;
import com.minonix.iportal.service.js.OpenWindowActivity;
import com.minonix.iportal.service.js.WindowServiceCall;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.view.SeuWebView;
import com.minonix.portalstub.AppApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web-app container, its web view, opening apps and the JS services. */
@RunWith(RobolectricTestRunner.class)
public class WebAppTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // The host is closed after every test, whether it passed or failed.
        host.close();
    }

    // the app as the app centre has it: the portal's record read by JSONObjectUtil
    private static CacheApp app(long appId) throws Exception {
        com.alibaba.fastjson.JSONObject row = AppHost.server().getStore().find("apps", "appId", appId);
        // The fastjson row is found by appId in the server's "apps" table; AppApi.appRecord builds
        // the portal record from it, which is serialised and parsed again as org.json because
        // analysisCacheApp reads that type.
        return JSONObjectUtil.analysisCacheApp(new JSONObject(
                AppApi.appRecord(AppHost.server().getServer(), row).toJSONString()));
    }

    private static String page(long appId) {
        // For example appId 101 gives the base URL plus "/webapp/101/index.html"; tests compare
        // loaded URLs against this.
        return AppHost.server().getBaseUrl() + "/webapp/" + appId + "/index.html";
    }

    private WebAppActivity open(long appId) throws Exception {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WebAppActivity.class);
        intent.putExtra("app", app(appId));
        return host.launch(WebAppActivity.class, intent);
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.app_html_webview);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // the page answers the script the container ran (evaluateJavascript gives JSON)
    private static void pageAnswers(WebView webView, String value) {
        // The value goes to the callback of the last evaluated script, as evaluateJavascript would
        // deliver it: JSON, so a string true is "\"true\"" with quotes. idle then runs whatever
        // the answer starts.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        AppHost.idle();
    }

    @Test
    public void appOpensInTheContainerWithItsSettings() throws Exception {
        WebAppActivity activity = open(101);
        ShadowWebView web = shadowOf(webView(activity));
        // The page may load after launch returns, so the test waits for it.
        assertTrue(AppHost.waitFor(() -> page(101).equals(web.getLastLoadedUrl()), 5000));
        // The window id is "a:" plus the app id.
        assertEquals("a:101", ((SeuWebView) webView(activity)).getCurWindowId());
        assertEquals("校园新闻", text(activity, R.id.html_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.html_toolbar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.web_toolbar).getVisibility());
        assertTrue(activity.findViewById(R.id.right_btn).getBackground() != null);
        // The toolbar choice, the right button's background and landscape orientation all come
        // from app 101's record.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // the loading picture goes when the page has loaded
        web.getWebViewClient().onPageFinished(webView(activity), page(101));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_layout).getVisibility());
    }

    @Test
    public void aPageAddressOpensWithItsName() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WebAppActivity.class);
        // With no app record, the address and name come from the AppUrl and AppName extras; the
        // page loads during launch, so there is no wait.
        intent.putExtra(WebAppActivity.AppUrl, page(103));
        intent.putExtra(WebAppActivity.AppName, "办事大厅");
        WebAppActivity activity = host.launch(WebAppActivity.class, intent);
        assertEquals(page(103), shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals("办事大厅", text(activity, R.id.html_title));
    }

    @Test
    public void testVersionIsFetchedAndWebStyleBarCloses() throws Exception {
        WebAppActivity activity = open(102);
        ShadowWebView web = shadowOf(webView(activity));
        // Opening app 102 fetches its test version, and the page finally loaded is app 103's; the
        // wait is 10000 ms because a fetch comes first.
        assertTrue(AppHost.waitFor(() -> page(103).equals(web.getLastLoadedUrl()), 10000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.web_toolbar).getVisibility());
        // That version shows the web-style toolbar, whose close icon finishes the activity at
        // once.
        activity.findViewById(R.id.close_iv).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNativeAppGoneFromThePhoneIsRemoved() throws Exception {
        MicroApp app = new MicroApp();
        app.setAppId(901);
        app.setAppName("图书馆");
        app.setType(MicroApp.AppType_NativeApk);
        // The install URL is a package name the test's package manager does not have installed.
        app.setInstallUrl("com.example.library");
        DBHelper db = DBHelper.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        db.getMicroAppDao().createOrUpdate(app);
        UserMicroApp installed = new UserMicroApp();
        // The install row points at version id 901, the same number as the app id here.
        installed.setAppVersionId(901);
        db.getUserMicroAppDao().create(installed);

        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WebAppActivity.class);
        intent.putExtra("microapp", app);
        WebAppActivity activity = host.launch(WebAppActivity.class, intent);
        // Launching a native app that cannot be found finishes at once and deletes both the app
        // row and the user's install row.
        assertTrue(activity.isFinishing());
        assertNull(db.getMicroAppDao().queryForId(901L));
        assertTrue(db.getUserMicroAppDao().queryForEq("appVersionId", 901L).isEmpty());
    }

    @Test
    public void backAsksThePageThenShowsCloseThenCloses() throws Exception {
        WebAppActivity activity = open(101);
        WebView webView = webView(activity);
        activity.onBackPressed();
        // Back first asks the page, through a script containing iPortalBack, instead of finishing.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("iPortalBack"));
        // An answer of true means the page handled back, so the activity stays.
        pageAnswers(webView, "\"true\"");
        assertFalse(activity.isFinishing());
        // After 600 ms of main-looper time the close button is showing.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.close_btn).getVisibility());
        assertEquals("关闭", text(activity, R.id.close_btn));
        activity.onBackPressed();
        // With false and no page history, the second back finishes the activity.
        pageAnswers(webView, "\"false\"");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWalksThePageHistoryFirst() throws Exception {
        WebAppActivity activity = open(101);
        WebView webView = webView(activity);
        shadowOf(webView).pushEntryToHistory(page(101));
        // Two history entries let the view go back; with the page answering false, back walks one
        // entry instead of finishing.
        shadowOf(webView).pushEntryToHistory(page(101) + "#list");
        activity.onBackPressed();
        pageAnswers(webView, "\"false\"");
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void longPageTitlesAreShortenedAndMissingOnesGetTheAppName() throws Exception {
        WebAppActivity activity = open(101);
        WebView webView = webView(activity);
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "一二三四五六七八九十");
        // Ten characters become the first eight plus "...".
        assertEquals("一二三四五六七八...", text(activity, R.id.html_title));
        // A title that is only the page address is replaced by the app name.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, page(101));
        assertEquals("校园新闻", text(activity, R.id.html_title));
    }

    @Test
    public void navigationServiceSetsTheTitle() throws Exception {
        WebAppActivity activity = open(101);
        List<JsCall.Result> answers = new ArrayList<>();
        // call takes the view, an action, its params and a callback that receives one
        // JsCall.Result; code 1 here means success.
        new NavigationCall().call(webView(activity), "setTitle", Collections.singletonMap("title", "成绩查询"),
                answers::add);
        assertEquals("成绩查询", text(activity, R.id.html_title));
        assertEquals(1, answers.get(0).getCode());
    }

    @Test
    public void windowServiceOpensAWindowAndAnswersWithItsResult() throws Exception {
        WebAppActivity opener = open(101);
        List<JsCall.Result> answers = new ArrayList<>();
        new WindowServiceCall().call(webView(opener), "open", Collections.singletonMap("url", page(103)), answers::add);
        // open does not answer yet; it starts OpenWindowActivity with the given URL loaded.
        Activity window = host.next(opener, 2000);
        assertTrue(window instanceof OpenWindowActivity);
        assertEquals(page(103), shadowOf(webView(window)).getLastLoadedUrl());

        // Closing with a result finishes the window and delivers "done" to the opener's callback,
        // exactly once.
        new WindowServiceCall().call(webView(window), "close", Collections.singletonMap("result", "done"), r -> { });
        assertTrue(window.isFinishing());
        assertEquals(1, answers.size());
        assertEquals("done", answers.get(0).getData());
    }

    @Test
    public void fileInputIsAnsweredByTheChooser() throws Exception {
        WebAppActivity activity = open(101);
        WebView webView = webView(activity);
        // A one-element array lets the lambda store the picked Uris.
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> picked[0] = value;
        // The chrome client's file chooser opens FileChooseActivity rather than a system dialog.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        Activity chooser = host.next(activity, 2000);
        assertTrue(chooser instanceof FileChooseActivity);

        chooser.findViewById(R.id.btn_choose_file).performClick();
        Intent request = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, request.getAction());
        Uri file = Uri.parse("content://docs/report.pdf");
        // The choose button starts an ACTION_CHOOSER for result; RESULT_OK with a data URI passes
        // that URI to the page as a one-element array and finishes the chooser.
        shadowOf(chooser).receiveResult(request, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked[0][0]);
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void leavingTheChooserAnswersTheFileInput() throws Exception {
        WebAppActivity activity = open(101);
        WebView webView = webView(activity);
        boolean[] answered = new boolean[1];
        // answered becomes true only if the callback gets null.
        ValueCallback<Uri[]> callback = value -> answered[0] = value == null;
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        Activity chooser = host.next(activity, 2000);
        // Leaving with back still answers the callback, with null, which is how a WebView file
        // input learns nothing was picked.
        chooser.onBackPressed();
        assertTrue(answered[0]);
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void servicesTheAppDoesNotHaveSaySo() throws Exception {
        WebAppActivity activity = open(101);
        List<JsCall.Result> answers = new ArrayList<>();
        new AjaxCall().call(webView(activity), "post", Collections.emptyMap(), answers::add);
        // App 101 lacks the Ajax service, so post is answered with code 0 and a result naming
        // Ajax.post.
        assertEquals(0, answers.get(0).getCode());
        assertTrue(answers.get(0).toString().contains("Ajax.post"));
    }

    @Test
    public void pushMessagesReachThePage() throws Exception {
        WebAppActivity activity = open(101);
        List<JsCall.Result> answers = new ArrayList<>();
        // The push action registers the page for pushes; its answer comes only when a broadcast
        // arrives.
        new EventListenerCall().call(webView(activity), "push", Collections.emptyMap(), answers::add);
        Intent push = new Intent(EventListenerCall.FLAG_RECEIVER_PUSH).setPackage(activity.getPackageName());
        // The broadcast is limited to the app's package; its data string reaches the callback
        // parsed into a fastjson object.
        activity.sendBroadcast(push.putExtra("data", "{\"content\":\"明天停课\"}"));
        AppHost.idle();
        assertEquals("明天停课", ((com.alibaba.fastjson.JSONObject) answers.get(0).getData()).getString("content"));
    }

    // a page's call on the bridge, as the page makes it: iPortal.exec(JSON)
    private static String exec(WebView webView, String service, String action, String params) {
        // The bridge is the object registered on the view under the name iPortal.
        JsInterface bridge = (JsInterface) shadowOf(webView).getJavascriptInterface("iPortal");
        // The request is built by concatenation, so params must already be JSON object text and
        // service and action must hold no quotes; the callback is always onAnswer.
        return bridge.exec("{\"service\":\"" + service + "\",\"action\":\"" + action
                + "\",\"callback\":\"onAnswer\",\"params\":" + params + "}");
    }

    @Test
    public void aPagesCallReachesTheServiceAndItsCallbackIsAnswered() throws Exception {
        AppHost.login("zhangsan", "123456");
        WebAppActivity activity = open(101);
        WebView webView = webView(activity);
        exec(webView, "IMService", "getUnreadCount", "{}");
        AppHost.idle();
        String answer = shadowOf(webView).getLastLoadedUrl();
        // The answer is loaded as a javascript: URL calling onAnswer with code 1; the service's
        // own reply is nested under data with its own code.
        assertTrue(answer, answer.startsWith("javascript:onAnswer({\"code\":1"));
        assertTrue(answer.contains("\"data\":{\"code\":"));
    }

    @Test
    public void theBridgeAnswersAnUnknownServiceWithAFailure() throws Exception {
        WebAppActivity activity = open(101);
        String answer = exec(webView(activity), "NoSuchService", "run", "{}");
        // For an unknown service, exec returns the failure, code 0, directly instead of calling
        // back.
        assertEquals(0, com.alibaba.fastjson.JSON.parseObject(answer).getIntValue("code"));
    }

    @Test
    public void imServiceOpensTheChatOfAnAddress() throws Exception {
        AppHost.login("zhangsan", "123456");
        WebAppActivity activity = open(101);
        exec(webView(activity), "IMService", "openChat", "{\"address\":\"u:2\"}");
        // openChat with an address opens the chat screen for that target, with the target's name
        // looked up.
        Activity chat = host.next(activity, 5000);
        assertTrue(chat instanceof DialogPersonActivity);
        assertEquals("u:2", chat.getIntent().getStringExtra("targetId"));
        assertEquals("李四", chat.getIntent().getStringExtra("targetName"));
    }

    @Test
    public void locationServiceAnswersWithThePosition() throws Exception {
        WebAppActivity activity = open(101);
        List<JsCall.Result> answers = new ArrayList<>();
        new CurrentPositionServiceCall().call(webView(activity), "getCurrentPosition", Collections.emptyMap(), answers::add);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(31.3);
        here.setLongitude(120.6);
        here.setTime(System.currentTimeMillis());
        // The answer waits for a position; simulateLocation supplies one.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        assertTrue(AppHost.waitFor(() -> answers.size() == 1, 5000));
        // The latitude comes back as a six-decimal string: 31.3 gives "31.300000".
        assertEquals("31.300000", ((com.alibaba.fastjson.JSONObject) answers.get(0).getData()).getString("latitude"));
    }

    @Test
    public void photoServiceAnswersThePageWithThePictureChosen() throws Exception {
        WebAppActivity activity = open(101);
        WebView webView = webView(activity);
        exec(webView, "PhotoService", "getPhoto", "{}");
        Activity window = host.next(activity, 2000);
        assertTrue(String.valueOf(window), window instanceof SelectArticlePicWindow);
        // getPhoto opens the picture window, and its pick button starts a picker for result.
        window.findViewById(R.id.btn_pick_photo_my).performClick();
        Intent pick = shadowOf(window).getNextStartedActivityForResult().intent;
        File picture = new File(window.getCacheDir(), "page.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[1024]);
        }
        // The result points at a 1024-byte file in the window's cache directory; only the answer's
        // code and data-URI prefix are checked, not the picture.
        shadowOf(window).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        AppHost.idle();
        String answer = shadowOf(webView).getLastLoadedUrl();
        assertTrue(answer, answer.startsWith("javascript:onAnswer({\"code\":1"));
        assertTrue(answer.contains("\"pic\":\"data:image/gif;base64,"));
    }

    @Test
    public void biometricsServiceChecksTheFingerprintAndOpensTheFaceCamera() throws Exception {
        ShadowFingerprintManager sensor = org.robolectric.shadow.api.Shadow.extract(org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        // The shadow fingerprint manager reports hardware and an enrolled print, which the
        // fingerprint screen needs.
        sensor.setHasEnrolledFingerprints(true);
        WebAppActivity activity = open(101);
        WebView webView = webView(activity);
        exec(webView, "BiometricsService", "fingerprint", "{}");
        assertTrue(host.next(activity, 2000) instanceof FingerprintIdentificationActivity);
        sensor.authenticationSucceeds();
        AppHost.idle();
        // A successful scan answers the page with code 1.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("{\"code\":1,\"msg\":\"生物识别成功\""));

        exec(webView, "BiometricsService", "fingerprint", "{}");
        Activity finger = host.next(activity, 2000);
        for (int i = 0; i < 3; i++) {
            sensor.authenticationFails();
        }
        AppHost.idle();
        // After three failed scans the page gets code 0, and the fingerprint screen is finishing.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("{\"code\":0,\"msg\":\"生物识别失败\""));
        assertTrue(finger.isFinishing());

        exec(webView, "BiometricsService", "face", "{\"type\":\"normal\"}");
        Activity camera = host.next(activity, 2000);
        // The face action with type normal opens FrontCameraActivity with its title set.
        assertTrue(camera instanceof FrontCameraActivity);
        assertEquals("人脸采集", text(camera, R.id.title_name));
    }
}
