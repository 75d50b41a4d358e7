/*
 * Exercises the account screens against the stub portal's shared Store: listing and unbinding
 * devices, the message switches, binding and unbinding a phone with an SMS code, and changing the
 * password. Each test logs in, seeds or reads Store rows, launches a screen through host and
 * drives its views. It then checks both what the screen shows (toasts, row counts, described text)
 * and what the portal's requests left in the Store. Tests that change seeded user rows write the
 * old value back at the end, so later tests read those rows as seeded.
 */
package com.minonix.iportal.mine;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppHost;
import com.minonix.iportal.R;
import com.minonix.iportal.mine.contact.ContactSomeOneItem;
import com.minonix.iportal.ui.SwitchButton;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.portalstub.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Devices, message settings, phone binding and password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private AppHost host;
    /**
     * Taken from the static server, so rows added here are the same rows the launched screens
     * fetch and change through their requests.
     */
    private final Store store = AppHost.server().getStore();

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Urls.TargetType is static, so a value left there would carry into the next test in the
        // same JVM; resetting it to 0 after every test keeps tests independent.
        Urls.TargetType = 0;
    }

    /**
     * Polls the latest toast instead of reading it once, because these toasts follow asynchronous
     * portal replies; it returns false after 10000 ms, which callers turn into a failed assertion.
     */
    private static boolean toasted(String text) {
        return AppHost.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void devicesAreListedAndAnotherOneIsUnbound() {
        // This login is user 2 in the Store, as the later phone test shows, so the seeded device
        // carries userId 2 to be listed for it.
        AppHost.login("lisi", "123456");
        // The true argument gives fastjson an ordered map, so the row keeps its fields in
        // insertion order.
        JSONObject old = new JSONObject(true);
        old.put("userId", 2);
        old.put("serialNo", "unbind-me");
        old.put("name", "李四的旧平板");
        old.put("deviceName", "MatePad");
        old.put("lastLoginTime", 1600000000000L);
        old.put("valid", "1");
        store.add("userDevices", old);

        Activity devices = host.launch(DeviceBindManageActivity.class);
        RecyclerView list = devices.findViewById(R.id.device_recycler);
        // Three rows are expected: the seeded device plus the two existing entries the describe
        // check below names.
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 3, 10000));
        // describe puts each visible text in brackets, so a bracketed contains check matches a
        // whole text, not a substring of a longer one.
        String text = AppHost.describe(devices);
        assertTrue(text, text.contains("[李四的旧平板]") && text.contains("[李四的手机]") && text.contains("[当前设备]"));

        // The row is found by its name text, not by position, because this test does not fix the
        // adapter's order; if the name is missing, row stays null and the click below throws.
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.item_user_device_name);
            if ("李四的旧平板".equals(name.getText().toString())) {
                row = list.getChildAt(i);
            }
        }
        row.findViewById(R.id.item_user_device_op).performClick();
        // Success shows as one row fewer on screen and the Store row gone by its serial.
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 2, 10000));
        assertNull(store.find("userDevices", "serialNo", "unbind-me"));
        assertFalse(AppHost.describe(devices).contains("李四的旧平板"));
    }

    /** The unbind mark of the listed device of that name, null when none is listed. */
    private static View unbind(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.item_user_device_name)).getText().toString())) {
                return list.getChildAt(i).findViewById(R.id.item_user_device_op);
            }
        }
        // Returning null lets callers poll with waitFor until the adapter has bound the row.
        return null;
    }

    @Test
    public void anUnbindRefusedLetsTheNextOneGo() {
        AppHost.login("lisi", "123456");
        // Two devices for user 2, each named after its serial so unbind can find its row by that
        // text.
        for (String serial : new String[]{"gone-already", "unbind-next"}) {
            JSONObject device = new JSONObject(true);
            device.put("userId", 2);
            device.put("serialNo", serial);
            device.put("name", serial);
            device.put("deviceName", "MatePad");
            device.put("lastLoginTime", 1600000000000L);
            device.put("valid", "1");
            store.add("userDevices", device);
        }
        Activity devices = host.launch(DeviceBindManageActivity.class);
        RecyclerView list = devices.findViewById(R.id.device_recycler);
        // Waits until the list has bound the seeded rows before the Store is changed behind the
        // screen.
        assertTrue(AppHost.waitFor(() -> unbind(list, "unbind-next") != null, 10000));
        // unbound elsewhere while listed here: the portal refuses it
        store.delete("userDevices", "serialNo", "gone-already");
        // The row is still on screen, so this click sends an unbind that the Store can no longer
        // satisfy.
        unbind(list, "gone-already").performClick();
        // The refusal is seen through a log message the app writes, not through a toast.
        assertTrue(AppHost.waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> "设备不存在".equals(log.msg)), 10000));

        // The second unbind must still reach the Store, which shows the refused request did not
        // block the screen.
        unbind(list, "unbind-next").performClick();
        assertTrue(AppHost.waitFor(() -> store.find("userDevices", "serialNo", "unbind-next") == null, 10000));
    }

    @Test
    public void messageSettingsAreReadBackAndSaved() {
        AppHost.login("zhangsan", "123456");
        Activity settings = host.launch(MsgSettingActivity.class);
        SwitchButton voice = settings.findViewById(R.id.msg_voice_slipBtn);
        SwitchButton strangers = settings.findViewById(R.id.slipBtn_msg);
        // Both switches start on, as read from user 1's config row.
        assertTrue(AppHost.waitFor(() -> voice.isChecked() && strangers.isChecked(), 10000));
        // Reading the config also stores the voice flag in per-user preferences as "1".
        assertEquals("1", PreferenceUtil.getInstance(settings).queryPersistUserString("msgVoiceConfig"));

        // Turning voice off must change both the Store row and the preference to "0".
        voice.performClick();
        assertTrue(toasted("设置成功"));
        assertEquals("0", store.find("msgConfigs", "userId", 1).getString("isVoiceAlert"));
        assertEquals("0", PreferenceUtil.getInstance(settings).queryPersistUserString("msgVoiceConfig"));
        // The toast would read the same as before and is already showing, so success is awaited on
        // the Store row instead; this also puts the row back to "1".
        voice.performClick();
        assertTrue(AppHost.waitFor(() -> "1".equals(store.find("msgConfigs", "userId", 1).getString("isVoiceAlert")), 10000));
    }

    private void requestCode(Activity screen, String phone) {
        ((EditText) screen.findViewById(R.id.iphone_number)).setText(phone);
        screen.findViewById(R.id.security_number).performClick();
        // The stub records a code row per phone; its presence proves the request went out.
        assertTrue(AppHost.waitFor(() -> store.find("smsCodes", "mobilePhone", phone) != null, 10000));
        TextView again = screen.findViewById(R.id.security_number);
        // After the request the button shows a countdown text, checked within 2000 ms.
        assertTrue(AppHost.waitFor(() -> again.getText().toString().startsWith("获取验证码("), 2000));
    }

    @Test
    public void phoneIsBoundOnlyWithTheRightCode() {
        // This login is user 3 in the Store, whose mobile is checked at the end.
        AppHost.login("wangwu", "654321");
        String phone = "13912345678";
        Activity bind = host.launch(BindingPhoneNumberActivity.class);
        requestCode(bind, phone);
        ((EditText) bind.findViewById(R.id.password_login)).setText("000000x");
        bind.findViewById(R.id.next).performClick();
        assertTrue(toasted("验证码错误"));
        assertFalse(bind.isFinishing());

        ((EditText) bind.findViewById(R.id.password_login)).setText(store.find("smsCodes", "mobilePhone", phone).getString("code"));
        // The code field now holds the code read from the Store row the stub wrote for this phone,
        // so binding succeeds and the screen finishes.
        bind.findViewById(R.id.next).performClick();
        assertTrue(toasted("手机绑定成功"));
        assertTrue(bind.isFinishing());
        assertEquals(phone, store.get("users", 3).getString("mobile"));
    }

    @Test
    public void phoneIsUnboundFromTheUsersDetail() {
        AppHost.login("lisi", "123456");
        Activity detail = host.launch(UserDetailActivity.class);
        ListView list = detail.findViewById(R.id.user_detail_list);
        // The detail list has five entries; index 3 is checked by name before clicking, so a
        // changed order fails here instead of opening a different screen.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 5, 10000));
        String phone = store.get("users", 2).getString("mobile");
        int row = 3;
        assertEquals("手机", ((ContactSomeOneItem) list.getAdapter().getItem(row)).getName());
        // Passing a null view is enough here; position and id are both 3.
        list.performItemClick(null, row, row);
        Activity cancel = host.next(detail, 2000);
        assertTrue(cancel instanceof CancelBindingPhoneActivity);
        // The unbind screen is prefilled with the user's current number from the Store.
        assertEquals(phone, ((EditText) cancel.findViewById(R.id.iphone_number)).getText().toString());

        cancel.findViewById(R.id.security_number).performClick();
        assertTrue(AppHost.waitFor(() -> store.find("smsCodes", "mobilePhone", phone) != null, 10000));
        ((EditText) cancel.findViewById(R.id.password_login)).setText(store.find("smsCodes", "mobilePhone", phone).getString("code"));
        cancel.findViewById(R.id.next).performClick();
        assertTrue(toasted("手机解绑成功"));
        // Unbinding leaves an empty string, not a missing field.
        assertEquals("", store.get("users", 2).getString("mobile"));
        // Restores the seeded number so later tests read user 2 as seeded.
        store.get("users", 2).put("mobile", phone);
    }

    @Test
    public void passwordIsChangedWhenTheNewOnesMatch() {
        AppHost.login("wangwu", "654321");
        Activity change = host.launch(SudaChangePswActivity.class);
        ((EditText) change.findViewById(R.id.password_old)).setText("654321");
        ((EditText) change.findViewById(R.id.password_new)).setText("abcdef");
        ((EditText) change.findViewById(R.id.password_new_again)).setText("abcdeg");
        change.findViewById(R.id.upload).performClick();
        // The mismatch is caught on the device: its toast is already showing right after the
        // click, with no wait.
        assertEquals("新密码输入前后不一致", ShadowToast.getTextOfLatestToast());

        ((EditText) change.findViewById(R.id.password_new_again)).setText("abcdef");
        change.findViewById(R.id.upload).performClick();
        assertTrue(toasted("密码修改成功"));
        assertEquals("abcdef", store.get("users", 3).getString("password"));
        // Restores the seeded password so later logins as user 3 still work.
        store.get("users", 3).put("password", "654321");
    }
}
