/*
 * Shows who is logged in and routes taps on the screen's entries to other screens. The user block
 * is refreshed in onResume, so coming back from the login or detail screens shows the current
 * state. Entries that need a user go through openForUser, which sends a logged-out user to the
 * login flow instead. Face settings, share, help, about and settings open regardless. The points
 * entry is hidden unless the persisted HasIntegral flag equals "1".
 */
package com.minonix.iportal.mine;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.customized.BrowseRecordsActivity;
import com.minonix.iportal.customized.IntegralActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.news.MyFavoriteActivity;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.CircleImageView;

/**
 * 我的: the user's head and name (tap: the user's detail, or the login when nobody is logged in)
 * and the entries to the user's own screens: points centre (when the portal's points are on),
 * browse history, favourites, QR code, feedback, face settings, share, help,
 * about us and the settings.
 */
public class MineActivity extends SudyActivity {

    private CircleImageView headView;
    private TextView nameView;
    private TextView loginNameView;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_mine);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName("我的");
        setTitleBack(true, 0);
        headView = getView(R.id.mine_head);
        nameView = getView(R.id.mine_name);
        loginNameView = getView(R.id.mine_login_name);
        // the points centre is there when the portal's points are on
        getView(R.id.mine_integral).setVisibility(
                "1".equals(PreferenceUtil.getInstance(this).queryPersistSysString("HasIntegral")) ? View.VISIBLE : View.GONE);
        // Every entry, the possibly hidden points one included, sends taps to this activity's
        // onClick. A new entry must be listed here and handled there, or its taps do nothing.
        for (int id : new int[]{R.id.mine_user_layout, R.id.mine_integral, R.id.mine_browse_records, R.id.mine_favorite, R.id.mine_qrcode, R.id.mine_feedback,
                R.id.mine_face, R.id.mine_share, R.id.mine_help, R.id.mine_about, R.id.mine_setting}) {
            getView(id).setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, not only at creation, so a login or logout made
        // elsewhere shows up here.
        showUser();
    }

    private void showUser() {
        User user = SeuMobileUtil.getCurrentUser();
        // The head is set even when user is null; only the name and login-name views switch on the
        // user below.
        ShowHeadUtil.getInstance(getApplicationContext()).showContactListHead(user, headView);
        if (user == null) {
            nameView.setText("点击登录");
            loginNameView.setVisibility(View.GONE);
        } else {
            nameView.setText(user.getUserName());
            loginNameView.setText(user.getLoginName());
            loginNameView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // The superclass sees every click first; an id matched by none of the branches below does
        // nothing more here.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.mine_user_layout) {
            openForUser(UserDetailActivity.class);
        } else if (id == R.id.mine_integral) {
            openForUser(IntegralActivity.class);
        } else if (id == R.id.mine_browse_records) {
            openForUser(BrowseRecordsActivity.class);
        } else if (id == R.id.mine_favorite) {
            openForUser(MyFavoriteActivity.class);
        } else if (id == R.id.mine_qrcode) {
            openForUser(MyCodeActivity.class);
        } else if (id == R.id.mine_feedback) {
            openForUser(UserFeedBackActivity.class);
        } else if (id == R.id.mine_face) {
            startActivity(new Intent(this, FaceSettingActivity.class));
        } else if (id == R.id.mine_share) {
            startActivity(new Intent(this, ShareAppActivity.class));
        } else if (id == R.id.mine_help) {
            startActivity(new Intent(this, AppUseHelperActivity.class));
        } else if (id == R.id.mine_about) {
            startActivity(new Intent(this, AboutUsActivity.class));
        } else if (id == R.id.mine_setting) {
            startActivity(new Intent(this, SettingActivity.class));
        }
    }

    /** The screen of the logged-in user; the login first when nobody is. */
    private void openForUser(Class<?> screen) {
        // Checked at tap time, so a user who logged out while this screen stayed open is sent to
        // login.
        if (SeuMobileUtil.getCurrentUser() == null) {
            SeuMobileUtil.startLoginActivityForResult(this);
        } else {
            startActivity(new Intent(this, screen));
        }
    }
}
