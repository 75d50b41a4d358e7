/*
 * Hosts the app's parts as fragments behind a bottom tab bar. Parts are offered by title in a
 * fixed order. The bottom bar's list, or every offered part when that list is empty, decides which
 * become tabs and in what order. Tab fragments and tab labels are parallel lists with the same
 * index, and current tracks the shown one. Static flags hold login and kick state for other
 * screens. Switching tabs hides the old fragment and shows or adds the new one, so each part keeps
 * its state.
 */
package com.minonix.iportal;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.minonix.iportal.app.AppShtvuFragment;
import com.minonix.iportal.app.SeuNewAppFragment;
import com.minonix.iportal.customized.SeuAppFragment;
import com.minonix.iportal.index.IndexDefaultFragment;
import com.minonix.iportal.msg.MessageFragment;
import com.minonix.iportal.msg.MsgMainFragment;
import com.minonix.iportal.news.NewsFragment;
import com.minonix.iportal.remind.RemindFragment;
import com.minonix.iportal.service.xmpp.MessageProcessUtil;
import com.minonix.iportal.util.BottomBarUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen: a tab bar at the bottom, each tab a fragment of one part of the app.
 */
public class MainActivity extends SudyActivity {
    /**
     * Set from the current user when the screen builds, and by LoginActivity after a login.
     */
    public static boolean isLogin = false;
    /** Where the message centre was opened from. */
    public static int From_Type = 0;
    public static int showType = 0;
    /** Set when the server has logged this user out. */
    public static boolean isKick = false;
    public static boolean hasDestroyMainActivity = false;

    /**
     * Keeps insertion order, so with no bar list the tabs follow initTabs; a repeated title would
     * replace the earlier fragment.
     */
    private final Map<String, Fragment> offered = new LinkedHashMap<>();
    /**
     * Index i here is the same tab as index i in tabs; buildTab keeps the two lists in step.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<TextView> tabs = new ArrayList<>();
    private LinearLayout tabBar;
    /**
     * -1 until the first selectTab, so that call hides nothing.
     */
    private int current = -1;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void initWidght() {
        tabBar = getView(R.id.main_tab_bar);
        isLogin = SeuMobileUtil.getCurrentUser() != null;
        initTabs();
        showTabs();
        // With no tabs at all, nothing is selected and the content area stays empty.
        if (!fragments.isEmpty()) {
            selectTab(0);
        }
    }

    /** The parts of the app, in the order of the tab bar. */
    private void initTabs() {
        addTab("首页", IndexDefaultFragment.newInstance());
        addTab("应用", newAppFragment());
        addTab("新闻", NewsFragment.newInstance());
        if (Urls.NeedMsg == 1) {
            // Without this the "消息" tab is never offered, so a bar that names it shows no such
            // tab.
            addTab("消息", newMsgFragment());
        }
        // affairs, the trackers and messages
        addTab("提醒", RemindFragment.newInstance());
    }

    /** The apps tab of this site: the service centre (171), the SEU app centre (201), else the grouped list. */
    private Fragment newAppFragment() {
        if (Urls.TargetType == 171) {
            return AppShtvuFragment.newInstance();
        }
        if (Urls.TargetType == 201) {
            return SeuAppFragment.newInstance();
        }
        return SeuNewAppFragment.newInstance();
    }

    /**
     * The messages tab: sites 201 and 901 show the conversation list with its own toolbar, the
     * others the message centre (conversations and contacts).
     */
    private Fragment newMsgFragment() {
        if (Urls.TargetType == 201 || Urls.TargetType == 901) {
            return MessageFragment.newInstance();
        }
        return MsgMainFragment.newInstance();
    }

    /** Offers a part of the app as a tab; the bottom bar decides which show and in what order. */
    private void addTab(String title, Fragment fragment) {
        offered.put(title, fragment);
    }

    /** The tabs the bottom bar names (BottomBarUtil), in its order; without a bar every tab offered. */
    private void showTabs() {
        List<String> bar = BottomBarUtil.listTabs(this);
        // A title in the bar that was not offered, such as "消息" when NeedMsg is not 1, is skipped.
        for (String title : bar.isEmpty() ? new ArrayList<>(offered.keySet()) : bar) {
            if (offered.containsKey(title)) {
                buildTab(title, offered.get(title));
            }
        }
    }

    private void buildTab(String title, Fragment fragment) {
        // The index is taken before the add, so the click handler captures this tab's position:
        // the third tab built gets 2.
        final int index = fragments.size();
        fragments.add(fragment);
        TextView tab = new TextView(this);
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 shares the bar evenly, e.g. four tabs each get a quarter.
        tab.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        tab.setOnClickListener(v -> selectTab(index));
        tabs.add(tab);
        tabBar.addView(tab);
        tabBar.setVisibility(View.VISIBLE);
    }

    public void selectTab(int index) {
        // Tapping the tab already shown does nothing.
        if (index == current) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (current >= 0) {
            transaction.hide(fragments.get(current));
            tabs.get(current).setTextColor(ContextCompat.getColor(this, R.color.new_text));
        }
        Fragment fragment = fragments.get(index);
        // A fragment is added once and later only shown or hidden, so its views and state stay
        // alive between switches.
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.main_content, fragment);
        }
        // Commits even after the state is saved, so a switch from onResume or a late tap does not
        // throw; such a switch may be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
        tabs.get(index).setTextColor(ContextCompat.getColor(this, R.color.primaryColor));
        current = index;
    }

    /** Shows the tab of that title, when the bar has it. */
    public void selectTab(String title) {
        for (int i = 0; i < tabs.size(); i++) {
            // Matches on the label's text; when no tab has that title nothing happens.
            if (title.equals(tabs.get(i).getText().toString())) {
                selectTab(i);
                return;
            }
        }
    }

    /** A push tapped with no page of its own (show type "1") opens the messages tab, once. */
    @Override
    protected void onResume() {
        super.onResume();
        if ("1".equals(MessageProcessUtil.getPushMessageShowType())) {
            // The type is reset before the switch, so the tab opens once per push, even when there
            // is no messages tab.
            MessageProcessUtil.setPushMessageShowType("0");
            selectTab("消息");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hasDestroyMainActivity = true;
    }
}
