package com.minonix.iportal.mine;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minonix.iportal.AppHost;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** Issue 4: the mine screen as the main screen reaches it. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    /** The tab bar entry with this text. */
    static View tab(Activity main, String text) {
        ViewGroup bar = main.findViewById(R.id.main_tab_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (text.equals(((TextView) bar.getChildAt(i)).getText().toString())) {
                return bar.getChildAt(i);
            }
        }
        throw new AssertionError("no tab " + text);
    }

    @Test
    public void mainReachesMineAndItsSettings() {
        AppHost.login("zhangsan", "123456");
        Activity main = host.launch(MainActivity.class);
        tab(main, "我的").performClick();
        Activity mine = host.next(main, 2000);
        assertTrue(mine instanceof MineActivity);
        String text = AppHost.describe(mine);
        assertTrue(text, text.contains("[张三]") && text.contains("[zhangsan]") && text.contains("[关于我们]"));

        mine.findViewById(R.id.mine_setting).performClick();
        Activity setting = host.next(mine, 2000);
        assertTrue(setting instanceof SettingActivity);
        text = AppHost.describe(setting);
        assertTrue(text, text.contains("[当前版本是 2.0.8]") && text.contains("[退出登录]"));
    }
}
