/*
 * Follows the mine screen as the user reaches it: from the main screen through the home toolbar's
 * head, then on to settings and to favourites. After each step, host.next returns the started
 * screen, and the test checks its type and the bracketed texts that AppHost.describe collects.
 * Both tests log in first, so the mine screen shows that user's name and account.
 */
package com.minonix.iportal.mine;

import android.app.Activity;

import com.minonix.iportal.AppHost;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.news.MyFavoriteActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** The mine screen as the main screen reaches it. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @Test
    public void mainReachesMineAndItsSettings() {
        AppHost.login("zhangsan", "123456");
        Activity main = host.launch(MainActivity.class);
        // the home toolbar's head
        main.findViewById(R.id.head_shiep).performClick();
        Activity mine = host.next(main, 2000);
        assertTrue(mine instanceof MineActivity);
        String text = AppHost.describe(mine);
        // The mine screen shows the logged-in user's display name and account.
        assertTrue(text, text.contains("[张三]") && text.contains("[zhangsan]") && text.contains("[关于我们]"));

        mine.findViewById(R.id.mine_setting).performClick();
        Activity setting = host.next(mine, 2000);
        assertTrue(setting instanceof SettingActivity);
        text = AppHost.describe(setting);
        // The settings screen shows the app version text and the logout entry.
        assertTrue(text, text.contains("[当前版本是 2.0.8]") && text.contains("[退出登录]"));
    }

    @Test
    public void mineOpensTheFavourites() {
        AppHost.login("zhangsan", "123456");
        Activity mine = host.launch(MineActivity.class);
        assertTrue(AppHost.describe(mine).contains("[我的收藏]"));
        mine.findViewById(R.id.mine_favorite).performClick();
        Activity favourites = host.next(mine, 2000);
        // The failure message prints the actual activity, so a wrong screen shows its name.
        assertTrue(String.valueOf(favourites), favourites instanceof MyFavoriteActivity);
        assertTrue(AppHost.describe(favourites).contains("[文章收藏]"));
    }
}
