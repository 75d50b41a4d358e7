/*
 * The same two-tab messages and contacts screen as a fragment, nesting the tab fragments through
 * getChildFragmentManager in its own layout_for_replace container. onAttach keeps the host
 * activity, which must be a SudyActivity, for starting other activities. onViewCreated builds the
 * toolbar, creates the tab fragments once and shows the messages tab. Tab clicks go through
 * chooseMsg or chooseContact to loadFragment, which hides the current tab, adds or shows the
 * chosen one and records it in currentFragment.
 */
package com.minonix.iportal.msg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

/**
 * 消息主页
 */
public class MsgMainFragment extends SudyFragment {

    /**
     * Placeholder that matches neither tab, so the first loadFragment call goes ahead.
     */
    private SudyFragment currentFragment = new SudyFragment();
    private ContactsFragment contactFragment;
    private SudyFragment msgFragment;
    private ImageView rightIv;
    private SudyActivity mCtx;

    public static MsgMainFragment newInstance() {
        return new MsgMainFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not a SudyActivity.
        mCtx = (SudyActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_msg_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initToolbar(view);
        // Tab fragments are created once per fragment instance, so a recreated view reuses them;
        // because currentFragment also keeps its value, the call below changes nothing if the
        // messages tab is already current.
        if (msgFragment == null) {
            loadFragments();
        }
        loadFragment(currentFragment,msgFragment);
    }

    private void initToolbar(View view) {

        ImageView scanAddFriendIv = (ImageView) view.findViewById(R.id.scan_add_friend);
        rightIv = (ImageView) view.findViewById(R.id.add_friend);
        String[] mTitles;
        // Urls.NanWaiTeacher equal to 1 renames the second tab and makes the right button a search
        // entry.
        if (Urls.NanWaiTeacher == 1){
            mTitles = new String[]{"消息", "通讯录"};
        }else {
            mTitles = new String[]{"消息", "联系人"};
        }
        SkinSegmentTabLayout mTabLayout_3 = (SkinSegmentTabLayout) view.findViewById(R.id.tl_1);
        mTabLayout_3.setTabData(mTitles);
        mTabLayout_3.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Positions follow mTitles: 0 is messages, 1 is contacts.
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

    }

    private View.OnClickListener scanListener = view -> {
        //手机扫码
        Intent intent = new Intent(mCtx, MipcaActivityCapture.class);
        mCtx.startActivity(intent);
    };

    /**
     * Started from the fragment, so any result comes back to this fragment with request code 3032
     * or 5012.
     */
    private View.OnClickListener rightListener = view -> {
        if (Urls.NanWaiTeacher == 1) {
            // 右上角为搜索联系人入口
            Intent intent = new Intent(mCtx, SearchContactActivity.class);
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
     * Does nothing when showFragment is already current. Otherwise the first showing adds the
     * fragment to the child manager and later ones only show it, keeping each tab's state.
     */
    public void loadFragment(SudyFragment hideFragment,SudyFragment showFragment) {
        if (currentFragment != showFragment) {
            currentFragment = showFragment;
            // 该版本在消息页隐藏右上角按钮
            if (currentFragment instanceof MessageFragment) {
                // On the messages tab with Urls.TargetType 330 the right button is hidden, and
                // this class does not show it again.
                if (Urls.TargetType == 330) {
                    rightIv.setVisibility(View.GONE);
                }
            }
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            if (!showFragment.isAdded()) {    // 先判断是否被add过
                transaction.hide(hideFragment).add(R.id.layout_for_replace, showFragment).commit(); // 隐藏当前的fragmen, 添加下一个到Activity中
            } else {
                transaction.hide(hideFragment).show(showFragment).commit(); // 隐藏当前的fragment,显示下一个
            }
        }
    }

    /**
     * Called from onViewCreated only while msgFragment is still null.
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
