/*
 * Drives the profile screens under Robolectric through AppHost. It opens the user detail from the
 * mine screen and follows each entry to the photo preview, the portal edit page, the call popup,
 * the attribute type picker and the settings password pages. Each test builds a fresh AppHost, and
 * most sign in first because the screens read the current user. Urls.TargetType is static, and the
 * settings tests set it to different values and expect different password rows. Assertions check
 * the next started screen, its loaded URL and its result intent.
 */
package com.minonix.iportal.mine;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.AppHost;
import com.minonix.iportal.EditLoginInfoActivity;
import com.minonix.iportal.PreViewPhotoActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user's details and what opens from them, the call popup, the attribute picker and
 * the password pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // TargetType outlives the test, so leaving 326, 320 or 329 set would change what the
        // settings screen shows in later tests.
        Urls.TargetType = 0;
    }

    /**
     * Signs in, clicks the mine screen's user row and returns the detail screen only once its list
     * holds all five field rows, so callers can click rows by index. The count is polled for up to
     * 10000 ms because the rows appear after launch.
     */
    private Activity detail() {
        AppHost.login("zhangsan", "123456");
        Activity mine = host.launch(MineActivity.class);
        mine.findViewById(R.id.mine_user_layout).performClick();
        Activity detail = host.next(mine, 2000);
        assertTrue(detail instanceof UserDetailActivity);
        ListView list = detail.findViewById(R.id.user_detail_list);
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 5, 10000));
        return detail;
    }

    @Test
    public void detailShowsTheUsersFieldsAndItsPicture() {
        Activity detail = detail();
        // describe flattens the screen's texts into bracketed label and value pairs. The account,
        // department and mail fields must be there, and no 公开 text may appear.
        String text = AppHost.describe(detail);
        assertTrue(text, text.contains("[账号] [zhangsan]") && text.contains("[部门] [计算机学院]")
                && text.contains("[邮箱] [zhangsan@example.edu]"));
        assertTrue(text, !text.contains("公开"));

        detail.findViewById(R.id.user_detail_head).performClick();
        Activity photo = host.next(detail, 2000);
        assertTrue(photo instanceof PreViewPhotoActivity);
        // The preview must get the same head picture address that ShowHeadUtil builds for the
        // signed-in user.
        assertEquals(ShowHeadUtil.getMyHeadUrl(), photo.getIntent().getStringExtra("url"));
        ImageView preview = photo.findViewById(R.id.pre_imgview);
        assertTrue(preview.isShown());
        // The preview starts on the app_icon_bg placeholder, and the wait passes once a loaded
        // picture has replaced it.
        assertTrue(AppHost.waitFor(() -> shadowOf(preview.getDrawable()).getCreatedFromResId() != R.drawable.app_icon_bg, 10000));
    }

    @Test
    public void emailIsEditedOnThePortalPage() {
        Activity detail = detail();
        ListView list = detail.findViewById(R.id.user_detail_list);
        // Row 4 is the mail row, the last of the five, and both the position and the id are 4.
        list.performItemClick(list.getChildAt(4), 4, 4);
        Activity edit = host.next(detail, 2000);
        assertTrue(edit instanceof EditLoginInfoActivity);
        assertEquals("邮箱", ((TextView) edit.findViewById(R.id.title_name)).getText().toString());
        SeuWebView web = edit.findViewById(R.id.app_html_webview);
        // The portal page learns which field to edit from the field query parameter appended to
        // EditLoginInfo_URL.
        assertEquals(Urls.EditLoginInfo_URL + "?field=email", shadowOf(web).getLastLoadedUrl());

        // Closing the web view with a value must hand it back as webViewResult with RESULT_OK and
        // finish the screen.
        web.closeWebview("saved");
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("saved", shadowOf(edit).getResultIntent().getStringExtra("webViewResult"));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void callPopupDialsOrTexts() {
        // The popup is started directly with a single number, and with isManyNumber false its list
        // offers exactly two entries.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallMsgPopupWindow.class)
                .putExtra("type", "callMsg").putExtra("isManyNumber", false).putExtra("phoneNum", "13800000002");
        Activity popup = host.launch(CallMsgPopupWindow.class, intent);
        ListView list = popup.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the text entry: it must start an ACTION_SENDTO intent with an smsto
        // address for the number and close the popup.
        list.performItemClick(null, 1, 1);
        Intent sms = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:13800000002"), sms.getData());
        assertTrue(popup.isFinishing());
    }

    /** The attribute type picker of an article, over the types stored for the signed-in user. */
    private Activity openTypes(String stored) {
        AppHost.login("zhangsan", "123456");
        // The picker builds its list from the types_other_attributes preference of the signed-in
        // user, so the JSON given here must be stored before launch.
        com.minonix.iportal.util.PreferenceUtil.getInstance(RuntimeEnvironment.getApplication())
                .savePersistUser("types_other_attributes", stored);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectTypeSharePopupWindow.class)
                .putExtra("option", 1).putExtra("fromType", "article");
        return host.launch(SelectTypeSharePopupWindow.class, intent);
    }

    @Test
    public void ownTypeIsAddedAndChosen() {
        // Two stored types are given, and clicking position 1, the second one, opens the dialog
        // used to add a new type.
        Activity types = openTypes("[{\"name\":\"学习\",\"allowDel\":0},{\"name\":\"自定义\",\"allowDel\":0}]");
        ListView list = types.findViewById(R.id.types_simplelitview);
        list.performItemClick(null, 1, 1);
        android.app.Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.edittext_edit)).setText("生活");
        add.findViewById(R.id.plsBtnConfirm).performClick();
        // After confirming, the list must grow from 2 to 3 and the new type must show up in the
        // userAttributes table of AppHost's server store.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 3, 10000));
        assertEquals("生活", AppHost.server().getStore().find("userAttributes", "value", "生活").getString("value"));

        types.findViewById(R.id.types_confirm).performClick();
        // The type just added becomes the chosen one, and confirm returns it as typeSelect.
        assertEquals("生活", shadowOf(types).getResultIntent().getStringExtra("typeSelect"));
        // The added row is removed so later tests see the server store without it.
        AppHost.server().getStore().delete("userAttributes", "value", "生活");
    }

    @Test
    public void anEmptyTypeListOpensWithNothingChosen() {
        Activity types = openTypes("[]");
        // An empty stored list must give an empty adapter rather than a failure.
        assertEquals(0, ((ListView) types.findViewById(R.id.types_simplelitview)).getAdapter().getCount());
    }

    @Test
    public void webPasswordChangeOpensFromTheSettings() {
        Urls.TargetType = 326;
        AppHost.login("zhangsan", "123456");
        Activity setting = host.launch(SettingActivity.class);
        setting.findViewById(R.id.change_pwd).performClick();
        Activity change = host.next(setting, 2000);
        assertTrue(change instanceof JustChangePswActivity);
        // With this target type, change_pwd opens JustChangePswActivity, and its web view loads
        // Change_Psw_URL.
        assertEquals(Urls.Change_Psw_URL, shadowOf((WebView) change.findViewById(R.id.service_webview)).getLastLoadedUrl());
    }

    @Test
    public void forgottenPasswordRowAppearsAfterLoginFromTheSettings() {
        Urls.TargetType = 320;
        // Nobody is signed in yet, so the forgotten-password row must start hidden.
        Activity setting = host.launch(SettingActivity.class);
        assertEquals(View.GONE, setting.findViewById(R.id.jluzh_forget_pwd).getVisibility());
        setting.findViewById(R.id.device_manager).performClick();
        // Tapping device_manager while signed out must ask for a login result with
        // LOGIN_REQUEST_CODE.
        ShadowActivity.IntentForResult login = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(SeuMobileUtil.LOGIN_REQUEST_CODE, login.requestCode);
        // The user signs in before the RESULT_OK is delivered, so the screen redraws with a
        // current user. After that the forgotten-password row must show and change_pwd must be
        // hidden.
        AppHost.login("zhangsan", "123456");
        shadowOf(setting).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.jluzh_forget_pwd).getVisibility());
        assertEquals(View.GONE, setting.findViewById(R.id.change_pwd).getVisibility());

        setting.findViewById(R.id.jluzh_forget_pwd).performClick();
        Activity forget = host.next(setting, 2000);
        assertTrue(forget instanceof JluzhForgetPwdActivity);
        // The forgotten-password page loads a fixed path on URL_APP_STORE.
        assertEquals(Urls.URL_APP_STORE + "/mobile/getForgetPassURLForApk.mo",
                shadowOf((WebView) forget.findViewById(R.id.pwd_view)).getLastLoadedUrl());
    }

    @Test
    public void accountSecurityPageOpensFromTheSettings() {
        Urls.TargetType = 329;
        AppHost.login("zhangsan", "123456");
        Activity setting = host.launch(SettingActivity.class);
        setting.findViewById(R.id.email_identify).performClick();
        Activity page = host.next(setting, 2000);
        assertTrue(page instanceof LuasFindPassWordActivity);
        assertEquals("身份验证", ((TextView) page.findViewById(R.id.title_name)).getText().toString());
        // This target type routes email_identify to a page titled 身份验证, which loads
        // LuasFindPassWord_URL with fromType=2.
        assertEquals(Urls.LuasFindPassWord_URL + "?fromType=2",
                shadowOf((WebView) page.findViewById(R.id.luas_find_pwd_webview)).getLastLoadedUrl());
    }
}
