/*
 * Checks the start-up flow end to end against the PortalStub data. A fresh start shows the privacy
 * screen, and consent leads to login and is remembered. Declining closes the screen, and the login
 * screen accepts or rejects credentials. A crash file from an earlier run is sent to the server
 * and removed on the next start.
 */
package com.minonix.iportal;

import android.app.Activity;
import android.widget.EditText;

import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start, the privacy consent, the login, and the crash report of the last run. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * A new host for each test, made before the test touches any screen.
     */
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @Test
    public void freshInstallStartsAtThePrivacyScreen() {
        Activity welcome = host.launch(WelcomeActivity.class);
        Activity next = host.next(welcome, 10000);
        // The message shows the class reached, or null when nothing started in time.
        assertTrue(String.valueOf(next), next instanceof PrivacyAgreementActivity);
        assertTrue(AppHost.describe(next).contains("《隐私政策》"));
    }

    @Test
    public void consentLeadsToLoginAndIsNotAskedAgain() {
        Activity privacy = host.launch(PrivacyAgreementActivity.class);
        privacy.findViewById(R.id.agree_btn).performClick();
        assertTrue(host.next(privacy, 2000) instanceof LoginActivity);

        // The second start, on the same preferences, must skip the privacy screen because consent
        // was stored.
        Activity welcome = host.launch(WelcomeActivity.class);
        assertTrue(host.next(welcome, 10000) instanceof LoginActivity);
    }

    @Test
    public void declineClosesWithoutConsent() {
        Activity privacy = host.launch(PrivacyAgreementActivity.class);
        privacy.findViewById(R.id.disagree_btn).performClick();
        assertTrue(privacy.isFinishing());
        // 200 ms is enough to see that no follow-up screen is started.
        assertNull(host.next(privacy, 200));
        // The consent flag stays false, so the privacy screen will be shown again on the next
        // start.
        assertTrue(!PreferenceUtil.getInstance(privacy).queryPersistSysBoolean(SeuMobileUtil.NEED_PRIVACY_TAG));
    }

    private Activity typeLogin(String name, String password) {
        Activity login = host.launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_name_et)).setText(name);
        ((EditText) login.findViewById(R.id.password_et)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        return login;
    }

    @Test
    public void rightPasswordReachesTheMainScreen() {
        // The PortalStub is expected to accept this name and password.
        Activity login = typeLogin("zhangsan", "123456");
        assertTrue(host.next(login, 10000) instanceof MainActivity);
        assertEquals("zhangsan", SeuMobileUtil.getCurrentUser().getLoginName());
    }

    @Test
    public void wrongPasswordIsToldAndStays() {
        Activity login = typeLogin("zhangsan", "wrong");
        assertTrue(AppHost.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // After the error toast the login screen must not start another screen, and no user is
        // set.
        assertNull(host.next(login, 200));
        assertNull(SeuMobileUtil.getCurrentUser());
    }

    @Test
    public void crashOfTheLastRunIsSentOnTheNextStart() throws Exception {
        // The exception is left uncaught on its own thread, so it goes to the app's default crash
        // handler; join waits until that handler has run.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash-marker-42");
        });
        crashing.start();
        crashing.join();
        File crashDir = new File(FileUtil.PERSONAL_PATH + "/crash/");
        // At least one crash file must exist before the restart; if the folder is missing,
        // listFiles returns null and the test fails.
        assertTrue(crashDir.listFiles().length > 0);

        host.launch(WelcomeActivity.class);
        List<JSONObject> logs = AppHost.server().getStore().table("errorLogs");
        // The folder emptying is the sign that the report was sent, and the logged remark must
        // carry the marker text from the crash.
        assertTrue(AppHost.waitFor(() -> crashDir.listFiles().length == 0, 10000));
        assertTrue(logs.stream().anyMatch(log -> log.getString("remark").contains("crash-marker-42")));
    }
}
