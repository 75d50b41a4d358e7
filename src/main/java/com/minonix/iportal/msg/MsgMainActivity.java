/*
 * Hosts two tabs, messages and contacts, as fragments in the layout_for_replace container,
 * switching with hide and show so each tab keeps its state. onCreate logs an analytics event, sets
 * up the toolbar, drops fragments restored into the container, creates fresh tab fragments and
 * shows the messages tab. The segment tabs call chooseMsg or chooseContact, and both end in
 * loadFragment, which tracks the visible tab in currentFragment. The scan button opens the capture
 * screen, and what the right-hand button opens depends on Urls.NanWaiTeacher.
 */
package com.minonix.iportal.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.app.contact.SearchContactActivity;
import com.minonix.iportal.msg.friend.MsgFriendsAddActivity;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.comTabView.OnTabSelectListener;
import com.minonix.iportal.util.comTabView.SkinSegmentTabLayout;
import com.minonix.zxing.client.MipcaActivityCapture;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Main页面，加载消息列表和联系人列表两个Fragment
 */
public class MsgMainActivity extends SudyActivity {

    /**
     * Starts as a placeholder that is neither tab, so the first loadFragment call always differs
     * from it and goes ahead.
     */
    private SudyFragment currentFragment = new SudyFragment();
    private SudyFragment msgFragment;
    private ContactsFragment contactFragment;
    private ImageView rightIv;
    private String mPageName;
    private SudyActivity mCtx;
    private ImageView back;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = this;

        Map<String, Object> map = new HashMap<>();
        map.put("className","MsgMainActivity");
        map.put("eventId","msgMain");
        map.put("value","消息主页面");
        MobclickAgent.onEventObject(mCtx, "msgMain", map);

        mPageName = String.format(Locale.getDefault(),"fragment %d", 1);
        setContentView(R.layout.fragment_msg_main);

        initToolbar();
        // After recreation the fragment manager puts the old tab fragments back. They are removed
        // with commitNow so this finishes before loadFragments, since new instances are about to
        // be added to the same container and the old ones would otherwise stay there as well.
        if (savedInstanceState != null) {
            FragmentManager restoredFm = getSupportFragmentManager();
            FragmentTransaction removeRestored = restoredFm.beginTransaction();
            for (Fragment restored : restoredFm.getFragments()) {
                if (restored.getId() == R.id.layout_for_replace) {
                    removeRestored.remove(restored);
                }
            }
            removeRestored.commitNow();
        }
        loadFragments();
        loadFragment(currentFragment,msgFragment);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    private void initToolbar() {
        ImageView scanAddFriendIv = (ImageView) findViewById(R.id.scan_add_friend);
        scanAddFriendIv.setVisibility(View.VISIBLE);
        rightIv = (ImageView) findViewById(R.id.add_friend);
        back = (ImageView) findViewById(R.id.back);
        String[] mTitles;
        // Urls.NanWaiTeacher equal to 1 changes the second tab's title and, below, turns the right
        // button into a search entry.
        if (Urls.NanWaiTeacher == 1){
            mTitles = new String[]{"消息", "通讯录"};
        }else {
            mTitles = new String[]{"消息", "联系人"};
        }
        SkinSegmentTabLayout mTabLayout_3 = (SkinSegmentTabLayout) findViewById(R.id.tl_1);
        mTabLayout_3.setTabData(mTitles);
        mTabLayout_3.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Tab positions follow mTitles: 0 is messages, 1 is contacts.
                if (position == 0) {
                    chooseMsg();
                } else if (position == 1) {
                    chooseContact();
                }
            }

            @Override
            public void onTabReselect(int position) {
            }
        });
        if (Urls.NanWaiTeacher == 1) {
            rightIv.setImageResource(R.drawable.search);
        }
        scanAddFriendIv.setOnClickListener(scanListener);
        rightIv.setOnClickListener(rightListener);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private View.OnClickListener scanListener = view -> {
        //手机扫码
        Intent intent = new Intent(mCtx, MipcaActivityCapture.class);
        mCtx.startActivity(intent);
    };

    /**
     * Request code 3032 or 5012 comes back with any result from the started screen, telling the
     * two apart.
     */
    private View.OnClickListener rightListener = view -> {
        if (Urls.NanWaiTeacher == 1) {
            // 右上角为搜索联系人入口
            Intent intent = new Intent(mCtx, SearchContactActivity.class);
            // deptId is put as the long value 0.
            intent.putExtra("deptId", 0l);
            startActivityForResult(intent, 3032);
        } else {
            Intent intent = new Intent(mCtx, MsgFriendsAddActivity.class);
            startActivityForResult(intent, 5012);
        }
    };

    private void chooseContact() {
        loadFragment(currentFragment,contactFragment);
    }

    private void chooseMsg() {
        loadFragment(currentFragment,msgFragment);
    }

    /**
     * Runs only when showFragment is not already current, so reselecting the visible tab does
     * nothing; every call site here passes currentFragment as hideFragment. The first time a
     * fragment is shown it is added to layout_for_replace, and later it is only shown, so neither
     * tab is recreated while switching.
     */
    public void loadFragment(SudyFragment hideFragment,SudyFragment showFragment) {
        if (currentFragment != showFragment) {
            currentFragment = showFragment;
            // 该版本在消息页隐藏右上角按钮
            if (currentFragment instanceof MessageFragment) {
                if (Urls.TargetType == 330) {
                    rightIv.setVisibility(View.GONE);
                }
            }
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            if (!showFragment.isAdded()) {    // 先判断是否被add过
                transaction.hide(hideFragment).add(R.id.layout_for_replace, showFragment).commit(); // 隐藏当前的fragmen, 添加下一个到Activity中
            } else {
                transaction.hide(hideFragment).show(showFragment).commit(); // 隐藏当前的fragment,显示下一个
            }
        }
    }

    /**
     * Creates both tab fragments up front; each is attached to the manager only when first shown.
     */
    private void loadFragments(){
        loadMsgFragment();
        loadContactFragment();
    }

    private void loadMsgFragment(){
        msgFragment = MessageFragment.newInstance();
    }

    private void loadContactFragment(){
        contactFragment = ContactsFragment.newInstance();
    }
}
