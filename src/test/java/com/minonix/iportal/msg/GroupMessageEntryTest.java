/*
 * Checks the group-message entry in the message tab's action bar while Urls.TargetType is 901. A
 * login whose user has a sending role sees the entry and gets the answer cached; a login without a
 * role leaves the entry invisible. entry() builds a host, logs in, sets the static TargetType,
 * launches MainActivity and opens the message tab, then returns the entry view. tearDown resets
 * the static to 0, because the value would otherwise persist into other tests.
 */
package com.minonix.iportal.msg;

import android.app.Activity;
import android.view.View;

import com.minonix.iportal.AppHost;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.Urls;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The group-message entry shows for a user with a sending role (site 901). */
@RunWith(RobolectricTestRunner.class)
public class GroupMessageEntryTest {

    @After
    public void tearDown() {
        Urls.TargetType = 0;
    }

    private View entry(String login, String pwd) {
        AppHost host = new AppHost();
        AppHost.login(login, pwd);
        // The value is set before MainActivity is launched, so the screens started below already
        // see 901.
        Urls.TargetType = 901;
        Activity main = host.launch(MainActivity.class);
        MsgTestData.click(main.findViewById(R.id.main_tab_bar), "消息");
        MessageFragment list = MsgTestData.fragment(main, MessageFragment.class);
        return list.getView().findViewById(R.id.right_actionbar_text_base_2);
    }

    @Test
    public void shownForARoleAndCached() {
        View entry = entry("lisi", "123456");
        assertTrue(AppHost.waitFor(() -> entry.getVisibility() == View.VISIBLE, 5000));
        PreferenceUtil pref = PreferenceUtil.getInstance(entry.getContext());
        // The role check is cached per user: "group_message_value" holds "1" and
        // "group_message_time" holds a positive value.
        assertEquals("1", pref.queryCacheUserString("group_message_value"));
        assertTrue(pref.queryCacheUserLong("group_message_time") > 0);
    }

    @Test
    public void hiddenWithoutARole() {
        View entry = entry("zhangsan", "123456");
        // Waiting on visibility alone could pass before the role check has run. The cached "0"
        // shows the check finished, and only then is INVISIBLE asserted.
        assertTrue(AppHost.waitFor(() -> "0".equals(PreferenceUtil.getInstance(entry.getContext())
                .queryCacheUserString("group_message_value")), 5000));
        assertEquals(View.INVISIBLE, entry.getVisibility());
    }
}
