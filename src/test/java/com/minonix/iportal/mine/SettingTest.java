/*
 * Exercises the settings screen under Robolectric: the fingerprint and gesture unlock switches,
 * sending the crash log, clearing the cache, logging out, the hidden update mode and the version
 * check with its APK download. setUp signs the same account in before every test. The checks
 * expect that account's user id 1, as in fingerPwUserID and the gestureLock1 key. Results are read
 * back from PreferenceUtil, from files under the FileUtil, StorageUtils and SettingManager paths,
 * from AppHost's server store, and from toasts and started intents.
 */
package com.minonix.iportal.mine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppHost;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.lock.LockRegisterActivity;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.StorageUtils;
import com.minonix.iportal.view.GestureLockView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private AppHost host;
    private Context app;

    @Before
    public void setUp() {
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
        AppHost.login("zhangsan", "123456");
    }

    /**
     * Polls for up to 10000 ms until the latest toast equals text, for results that appear after
     * background work. It returns false if that never happens.
     */
    private static boolean toasted(String text) {
        return AppHost.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void fingerprintUnlockTurnsOnForTheUserAndTurnsTheGestureOff() {
        FingerprintManager fm = (FingerprintManager) app.getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager sensor = Shadow.extract(fm);
        // The shadowed sensor is made to report hardware and an enrolled finger before the screen
        // is created, so the screen finds a usable sensor when it starts.
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
        Activity setting = host.launch(SettingActivity.class);
        ToggleButton finger = setting.findViewById(R.id.fingerPwd_switch_btn);
        finger.performClick();
        PreferenceUtil pref = PreferenceUtil.getInstance(app);
        // Turning fingerprint unlock on must store the flag together with the owner's id 1 and
        // leave the gesture switch off.
        assertTrue(pref.queryPersistSysBoolean(SeuMobileUtil.isFingerPassWord));
        assertEquals(1, pref.queryPersistSysLong(SeuMobileUtil.fingerPwUserID));
        assertFalse(((ToggleButton) setting.findViewById(R.id.gesturePwd_switch_btn)).isChecked());
    }

    @Test
    public void gestureSwitchSetsANewGestureAndOffClearsIt() {
        Activity setting = host.launch(SettingActivity.class);
        ToggleButton gesture = setting.findViewById(R.id.gesturePwd_switch_btn);
        gesture.performClick();
        // Switching the gesture on must start LockRegisterActivity for a result with request code
        // 0.
        ShadowActivity.IntentForResult asked = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(LockRegisterActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(0, asked.requestCode);

        // The register screen is launched with that same intent, so it sees the extras settings
        // gave it.
        Activity register = host.launch(LockRegisterActivity.class, asked.intent);
        GestureLockView view = register.findViewById(R.id.registerview);
        // The same four-point pattern is drawn twice, and after the second, matching draw the
        // register screen must finish.
        LockDraw.draw(view, 0, 1, 2, 5);
        LockDraw.draw(view, 0, 1, 2, 5);
        assertTrue(register.isFinishing());
        // The register result is passed back by hand, and settings must then check the switch and
        // store the gesture with openClose 1.
        shadowOf(setting).receiveResult(asked.intent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        assertTrue(gesture.isChecked());
        String lock = PreferenceUtil.getInstance(app).queryPersistSysString("gestureLock1");
        assertEquals(1, JSONObject.parseObject(lock).getIntValue("openClose"));

        // A second click turns the gesture off and must clear the stored gesture for this user.
        gesture.performClick();
        assertEquals("", PreferenceUtil.getInstance(app).queryPersistSysString("gestureLock1"));
    }

    @Test
    public void errorLogIsSentAndRemoved() throws IOException {
        // A crash file is written under PERSONAL_PATH/crash/, which is where the send button must
        // find it.
        File dir = new File(FileUtil.PERSONAL_PATH + "/crash/");
        dir.mkdirs();
        File log = new File(dir, "crash-test.log");
        try (FileOutputStream out = new FileOutputStream(log)) {
            out.write("java.lang.IllegalStateException: settings test".getBytes("UTF-8"));
        }
        Activity setting = host.launch(SettingActivity.class);
        setting.findViewById(R.id.commit_errlog).performClick();
        assertTrue(toasted("日志提交成功"));
        // After a successful send, the file must be deleted and its text must appear in a remark
        // of the errorLogs table.
        assertFalse(log.exists());
        assertTrue(AppHost.server().getStore().table("errorLogs").stream()
                .anyMatch(r -> r.getString("remark").contains("settings test")));

        // A second send finds no file left, so the "nothing to send" toast is read at once with no
        // wait.
        setting.findViewById(R.id.commit_errlog).performClick();
        assertEquals("暂无日志可以提交", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearCacheEmptiesTheCacheFoldersAndSettings() throws IOException {
        // An empty file in the cache directory and a cache preference set to true must both be
        // gone after clearing.
        File cached = new File(StorageUtils.getCacheDirectory(app), "cached.tmp");
        new FileOutputStream(cached).close();
        PreferenceUtil.getInstance(app).saveCacheSys("someCache", true);
        Activity setting = host.launch(SettingActivity.class);
        setting.findViewById(R.id.clear_cache).performClick();
        assertTrue(toasted("缓存清理成功"));
        assertFalse(cached.exists());
        assertFalse(PreferenceUtil.getInstance(app).queryCacheSysBoolean("someCache"));
    }

    @Test
    public void logoutLeadsToLogin() {
        Activity setting = host.launch(SettingActivity.class);
        setting.findViewById(R.id.login_out).performClick();
        // The wait here is up to 3000 ms. Logout must open LoginActivity and leave no current
        // user.
        Activity next = host.next(setting, 3000);
        assertTrue(String.valueOf(next), next instanceof LoginActivity);
        assertNull(SeuMobileUtil.getCurrentUser());
    }

    @Test
    public void debugModeHidesUpdates() {
        // Debug logging is switched on first, since the hidden update mode is tied to debug mode.
        SeuLogUtil.setLogDebug(app, true);
        Activity setting = host.launch(SettingActivity.class);
        setting.findViewById(R.id.hide_update).performClick();
        // The flag is stored as the string "1", and the toast asks the user to restart the client.
        assertEquals("1", PreferenceUtil.getInstance(app).queryPersistSysString("DEBUG_SECRET_UPDATE"));
        assertEquals("隐藏升级模式已开启,请退出重新进入客户端", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newVersionIsOfferedAndDownloaded() {
        Activity setting = host.launch(SettingActivity.class);
        setting.findViewById(R.id.check_version).performClick();
        // The version check runs in the background, so the offer dialog is polled for before its
        // message is compared.
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本，版本号：2.0.9，是否更新？", shadowOf(dialog).getMessage().toString());
        // Accepting must download seu_mobile.apk into DIALOG_APK_PATH and then start an
        // ACTION_VIEW intent with the package-archive type.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File apk = new File(SettingManager.DIALOG_APK_PATH + "seu_mobile.apk");
        // The one-element array lets the lambda keep the intent it polled, since a local used
        // inside a lambda must be effectively final.
        final Intent[] install = new Intent[1];
        assertTrue(AppHost.waitFor(() -> (install[0] = shadowOf(setting).getNextStartedActivity()) != null, 10000));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue(apk.length() > 0);
    }

}
