/*
 * Tests the static pages opened from the mine screen (about, share, help, my code) and the QR code
 * page. Most of them open a web view, and the test checks the last URL it loaded against the
 * constants in Urls. The about test also turns debug mode on with seven taps on the title and off
 * again. It then long-presses an image that the stub server serves and checks that saving it adds
 * a file to the web picture folder. Only the my-code test logs in, because it needs the user's
 * details.
 */
package com.minonix.iportal.mine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.minonix.iportal.AppHost;
import com.minonix.iportal.R;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About, share, help and the QR code screens. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    /**
     * Launches the mine screen, clicks the given entry, and returns the screen it started within
     * 2000 ms.
     */
    private Activity fromMine(int entry) {
        Activity mine = host.launch(MineActivity.class);
        mine.findViewById(entry).performClick();
        return host.next(mine, 2000);
    }

    private static String loaded(Activity screen, int webView) {
        // The last URL loaded into the web view with the given id.
        return shadowOf((WebView) screen.findViewById(webView)).getLastLoadedUrl();
    }

    @Test
    public void aboutUsOpensDebugModeAfterSevenTapsAndSavesAPressedImage() {
        Activity about = fromMine(R.id.mine_about);
        assertTrue(about instanceof AboutUsActivity);
        assertEquals(Urls.APP_ABOUT_US_URL, loaded(about, R.id.app_about_us_webview));

        TextView title = about.findViewById(R.id.title_name);
        // Seven taps on the title turn debug mode on; the right title text then offers to turn it
        // off.
        for (int i = 0; i < 7; i++) {
            title.performClick();
        }
        assertTrue(SeuLogUtil.isLogDebug(about));
        assertEquals("调试模式已开启", ShadowToast.getTextOfLatestToast());
        TextView right = about.findViewById(R.id.title_rightTv);
        assertEquals("关闭调试", right.getText().toString());
        right.performClick();
        assertFalse(SeuLogUtil.isLogDebug(about));

        // Stores five bytes on the stub server as a jpeg and returns its URL for the hit test.
        String image = AppHost.server().getServer().store("about.jpg", "image/jpeg", new byte[]{1, 2, 3, 4, 5});
        SeuWebView web = about.findViewById(R.id.app_about_us_webview);
        // The hit test result makes the long press see an image at that URL.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        // the web view's long press, as the system delivers it (WebView hands performLongClick to its engine)
        Object listeners = ReflectionHelpers.getField(web, "mListenerInfo");
        // The listener is read from View's private mListenerInfo and called directly.
        View.OnLongClickListener longClick = ReflectionHelpers.getField(listeners, "mOnLongClickListener");
        longClick.onLongClick(web);
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog);
        assertEquals("保存图片", options.getAdapter().getItem(0));
        File[] before = new File(FileUtil.WEBVIEW_PICTURE_SOURCE).listFiles();
        // Counts the files already in the folder so the save can be checked as exactly one more.
        int count = before == null ? 0 : before.length;
        // Waits until the screen has recorded the pressed image's URL in imgurl; the result is not
        // asserted.
        AppHost.waitFor(() -> image.equals(((AboutUsActivity) about).imgurl), 5000);
        options.performItemClick(null, 0, 0);
        // The toast shows right after the click, while the file itself is written asynchronously.
        assertEquals("图片已保存到手机", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.waitFor(() -> {
            File[] after = new File(FileUtil.WEBVIEW_PICTURE_SOURCE).listFiles();
            return after != null && after.length == count + 1;
        }, 10000));
    }

    @Test
    public void shareAppSendsTheClientLink() {
        Activity share = fromMine(R.id.mine_share);
        assertTrue(share instanceof ShareAppActivity);
        assertEquals(Urls.APP_SHARE_URL, loaded(share, R.id.app_share_webview));
        Toolbar toolbar = share.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.title_share_gray).isVisible());
        // Runs the menu item as if it were tapped, which starts the share intent.
        toolbar.getMenu().performIdentifierAction(R.id.title_share_gray, 0);
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The share carries the client_url string as its text.
        assertEquals(share.getString(R.string.client_url), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void helpShowsTheHelpPage() {
        Activity help = fromMine(R.id.mine_help);
        assertTrue(help instanceof AppUseHelperActivity);
        assertEquals(Urls.APP_HELP_URL, loaded(help, R.id.app_helper_webview));
    }

    @Test
    public void myCodeShowsTheUserAndAQrCode() {
        AppHost.login("zhangsan", "123456");
        Activity code = fromMine(R.id.mine_qrcode);
        assertTrue(code instanceof MyCodeActivity);
        ImageView qr = code.findViewById(R.id.my_code);
        // The QR bitmap is built asynchronously, so the test waits until a BitmapDrawable is set.
        assertTrue(AppHost.waitFor(() -> qr.getDrawable() instanceof BitmapDrawable, 10000));
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
        String text = AppHost.describe(code);
        assertTrue(text, text.contains("[张三]") && text.contains("[zhangsan]") && text.contains("[我的二维码]"));
    }

    @Test
    public void myQrCodePageIsTheConfiguredOne() {
        // Opened directly and without a login; the page address is built from URL_APP_STORE and
        // the config path with key myqrcode.
        Activity page = host.launch(MyQRCodeActivity.class);
        assertEquals(Urls.URL_APP_STORE + "/mobile/getAppClientConfig.mo?key=myqrcode", loaded(page, R.id.my_qrcode_wb));
    }
}
