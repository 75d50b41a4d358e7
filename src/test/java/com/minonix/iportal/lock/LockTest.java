/*
 * Tests the gesture lock, the fingerprint lock, the dialog-style login from the lock and the
 * forced log-out when the same user signs in elsewhere. setUp saves the privacy flag and logs
 * zhangsan in, so start can go from WelcomeActivity to whichever lock is configured. Gestures are
 * stored through GestureLockView.resetPassWord and drawn with LockDraw as a sequence of dot
 * indices. tearDown resets the static dialog-login switch that one test turns on.
 */
package com.minonix.iportal.lock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.EditText;
import android.widget.TextView;

import com.minonix.iportal.AppHost;
import com.minonix.iportal.FingerprintIdentificationActivity;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.RelativelyLoginActivity;
import com.minonix.iportal.WelcomeActivity;
import com.minonix.iportal.mine.LockDraw;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GestureLockView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Gesture and fingerprint locks, and the forced log-out. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
    private AppHost host;
    /**
     * The Robolectric application, used for preferences, the gesture view and the fingerprint
     * service.
     */
    private Context app;

    @Before
    public void setUp() {
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
        PreferenceUtil.getInstance(app).savePersistSys(SeuMobileUtil.NEED_PRIVACY_TAG, true);
        AppHost.login("zhangsan", "123456");
    }

    @After
    public void tearDown() {
        Urls.IsUseDialogStyleLogin = 0;
    }

    /**
     * Launches the welcome screen and returns the screen it starts within 10 s.
     */
    private Activity start() {
        Activity welcome = host.launch(WelcomeActivity.class);
        return host.next(welcome, 10000);
    }

    @Test
    public void startWithAGestureUnlocksBeforeTheMainScreen() {
        // The stored gesture is the dot string "01258"; drawing dots 0, 1, 2, 5, 8 in that order
        // matches it.
        new GestureLockView(app).resetPassWord("01258", app);
        Activity lock = start();
        assertTrue(String.valueOf(lock), lock instanceof LockLoginActivity);
        LockDraw.draw(lock.findViewById(R.id.loginView), 0, 1, 2, 5, 8);
        assertTrue(host.next(lock, 2000) instanceof MainActivity);
    }

    @Test
    public void fiveWrongGesturesLeadToLoginAndANewGesture() {
        new GestureLockView(app).resetPassWord("01258", app);
        Activity lock = host.launch(LockLoginActivity.class);
        GestureLockView view = lock.findViewById(R.id.loginView);
        // Four wrong drawings leave one try, which the red tip spells out.
        for (int i = 0; i < 4; i++) {
            LockDraw.draw(view, 6, 7, 8);
        }
        assertEquals("密码错误，还可以再试1次", ((TextView) lock.findViewById(R.id.lock_log_tip_red)).getText().toString());
        // The fifth wrong drawing logs the user out, clears the stored gesture under gestureLock1
        // and opens the login screen.
        LockDraw.draw(view, 6, 7, 8);
        Activity login = host.next(lock, 3000);
        assertTrue(String.valueOf(login), login instanceof LoginActivity);
        assertNull(SeuMobileUtil.getCurrentUser());
        assertEquals("", PreferenceUtil.getInstance(app).queryPersistSysString("gestureLock1"));

        ((EditText) login.findViewById(R.id.login_name_et)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.password_et)).setText("123456");
        login.findViewById(R.id.login_btn).performClick();
        // The stored gesture was cleared, so logging in again leads to LockRegisterActivity for a
        // new one.
        Activity register = host.next(login, 10000);
        assertTrue(String.valueOf(register), register instanceof LockRegisterActivity);
        GestureLockView newGesture = register.findViewById(R.id.registerview);
        // A new gesture has to be drawn twice the same way before it is saved.
        LockDraw.draw(newGesture, 2, 4, 6);
        LockDraw.draw(newGesture, 2, 4, 6);
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        assertTrue(host.next(register, 2000) instanceof MainActivity);
        // The saved gesture is the dot string of the drawing: dots 2, 4, 6 give "246".
        assertTrue(newGesture.verifyPassword(app, "246"));
    }

    @Test
    public void dialogLoginFromTheGestureLeavesTheMainScreenToTheLock() {
        // With dialog-style login on, the lock's forget-password link opens
        // RelativelyLoginActivity.
        Urls.IsUseDialogStyleLogin = 1;
        new GestureLockView(app).resetPassWord("01258", app);
        Activity lock = host.launch(LockLoginActivity.class);
        lock.findViewById(R.id.forget_pwd).performClick();
        Activity login = host.next(lock, 3000);
        assertTrue(String.valueOf(login), login instanceof RelativelyLoginActivity);
        // the lock waits for the result, as Android tells the login
        shadowOf(login).setCallingActivity(lock.getComponentName());
        ((EditText) login.findViewById(R.id.login_name_et)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.password_et)).setText("123456");
        login.findViewById(R.id.login_btn).performClick();
        assertTrue(AppHost.waitFor(login::isFinishing, 10000));
        // The dialog login starts nothing itself; it only finishes with RESULT_OK.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // The test hands the login's result back to the lock itself, which must then move on to
        // MainActivity.
        shadowOf(lock).receiveResult(login.getIntent(), Activity.RESULT_OK, null);
        assertTrue(host.next(lock, 2000) instanceof MainActivity);
    }

    @Test
    public void aSecondDrawingThatDiffersIsRefused() {
        Activity register = host.launch(LockRegisterActivity.class);
        GestureLockView view = register.findViewById(R.id.registerview);
        // After the first drawing the tip asks for the same pattern again.
        LockDraw.draw(view, 0, 3, 6);
        assertEquals("确认解锁图案", ((TextView) register.findViewById(R.id.tip)).getText().toString());
        LockDraw.draw(view, 0, 4, 8);
        assertEquals("与上一次绘制图案不一致", ShadowToast.getTextOfLatestToast());
        assertFalse(register.isFinishing());
        // A mismatched second drawing stores nothing and keeps the register screen open.
        assertEquals("", PreferenceUtil.getInstance(app).queryPersistSysString("gestureLock1"));
    }

    @Test
    public void startWithFingerprintUnlocksBeforeTheMainScreen() {
        FingerprintManager fm = (FingerprintManager) app.getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager sensor = Shadow.extract(fm);
        // The shadow reports a sensor and enrolled fingerprints, and the preferences enable
        // fingerprint login for user id 1. start then has to show
        // FingerprintIdentificationActivity.
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
        PreferenceUtil.getInstance(app).savePersistSys(SeuMobileUtil.isFingerPassWord, true);
        PreferenceUtil.getInstance(app).savePersistSys(SeuMobileUtil.fingerPwUserID, 1L);
        Activity finger = start();
        assertTrue(String.valueOf(finger), finger instanceof FingerprintIdentificationActivity);
        sensor.authenticationSucceeds();
        assertTrue(host.next(finger, 2000) instanceof MainActivity);
    }

    /** Logs the user in on the chat server from another device (a raw client on resource "android"). */
    private static void loginElsewhere(long userId, String loginName) throws Exception {
        // PLAIN credentials are an empty authorization id, a NUL, the login name, a NUL and the
        // token the store issues for this user.
        String token = AppHost.server().getStore().login(userId);
        String plain = "\0" + loginName + "\0" + token;
        String header = "<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' to='127.0.0.1' version='1.0'>";
        Socket other = new Socket("127.0.0.1", AppHost.server().getChatPort());
        OutputStream out = other.getOutputStream();
        // One write sends the stream header, the SASL auth, a second header to restart the stream
        // and a bind for resource "android". Replies are never read.
        out.write((header + "<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                + Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8)) + "</auth>"
                + header + "<iq type='set' id='b1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>android</resource></bind></iq>")
                .getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Test
    public void loginElsewhereForcesTheUserOffline() throws Exception {
        // Restarts the chat so the app holds a fresh authenticated session before the second login
        // arrives.
        XMPPManager.getInstance().disconnect();
        AppHost.waitFor(() -> !XMPPManager.getInstance().isConnected(), 2000);
        XMPPManager.getInstance().start();
        assertTrue(AppHost.waitFor(() -> XMPPManager.getInstance().isAuthenticated(), 10000));
        loginElsewhere(1, "zhangsan");
        final Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it found. The start comes from the
        // application, not an activity, so its shadow is polled.
        assertTrue(AppHost.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000));
        assertEquals(ForceOfflineActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(MainActivity.isKick);

        // The forced-offline screen is launched with the intent the app started.
        Activity offline = host.launch(ForceOfflineActivity.class, started[0]);
        String tip = ((TextView) offline.findViewById(R.id.force_offline_tip_view)).getText().toString();
        // Only the start and end of the tip are checked, since the text between them varies.
        assertTrue(tip, tip.startsWith("您的账号于") && tip.endsWith("在另一台android手机登录。"));
        offline.findViewById(R.id.relogin_view).performClick();
        Activity login = host.next(offline, 3000);
        assertTrue(String.valueOf(login), login instanceof LoginActivity);
        // The login screen is told it came from the forced log-out, and the current user is
        // already cleared.
        assertTrue(login.getIntent().getBooleanExtra("fromOffline", false));
        assertNull(SeuMobileUtil.getCurrentUser());
    }
}
