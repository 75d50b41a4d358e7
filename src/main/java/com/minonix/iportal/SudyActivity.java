/*
 * Base activity for the app's screens that picks each screen's status-bar style and open/close
 * transition from its simple class name. It also binds an optional presenter to the activity's
 * lifecycle and tracks whether the app as a whole is in the foreground. onCreate writes screen
 * metrics into static DeviceInfo fields before any subclass code that runs after super.onCreate.
 * The static isActive flag is cleared in onStop when no foreground process of this package
 * remains. It is set again on the next onResume, which compares a persisted timestamp to decide
 * whether to record a visit. Permission results are folded into one boolean and passed to a hook
 * that subclasses override.
 */
package com.minonix.iportal;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.minonix.iportal.presenters.NetBasePresenter;
import com.minonix.iportal.skin.StatusBarUtil;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.DeviceInfo;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;

import java.util.List;

/**
 * V is the view type handed to the presenter; the activity casts itself to V, and because of
 * erasure that cast never fails here, so a subclass is expected to implement V itself.
 */
public class SudyActivity<V, T extends NetBasePresenter<V>> extends InitToolbarActivity {
    /**
     * Static, so it is shared by every screen and describes the app, not one activity: onResume
     * sets it and onStop clears it only when the package has no foreground process.
     */
    public static boolean isActive = false;    //是否在前台
    /**
     * Assigned in onCreate and null before that, so anything reading it (handleActivityAnimation,
     * onResume, onStop) relies on onCreate having run.
     */
    public SudyActivity activity;
    /**
     * Never assigned in this class; when a subclass sets it, onResume attaches this activity as
     * its view and onDestroy detaches it.
     */
    public T mPresenter;
    /**
     * Object.toString gives the class name plus a hash code unless overridden, so each instance
     * gets a distinct log tag.
     */
    public String TAG = toString();
    /**
     * Routes a back button through finish(), so the closing transition in finish() is applied as
     * well.
     */
    protected View.OnClickListener backListener = view -> finish();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //在super调用之前设定，保证每个子类都会调用此代码。
        if (!this.toString().contains("RelativelyLoginActivity")) {
            // Done before super.onCreate for every screen except those whose toString contains
            // RelativelyLoginActivity; by default toString starts with the fully qualified class
            // name, so the test matches on class name.
            StatusBarUtil.setTranslucent(this);
        }
        super.onCreate(savedInstanceState);
        activity = this;
        handleActivityAnimation();
        // Recomputed on every activity creation and stored in static fields, so the most recently
        // created screen's values are the ones other code reads.
        DeviceInfo.screenWidth = SeuMobileUtil.getScreenWidth(this);
        DeviceInfo.screenHeight = SeuMobileUtil.getScreenHeight(this);
        // Subtracts a fixed 25dp rather than the measured statusHeight; for example, if dp2px
        // turns 25dp into 75px, a 2340px screen gives a displayHeight of 2265.
        DeviceInfo.displayHeight = DeviceInfo.screenHeight - UICommonUtil.dp2px(activity, 25);
        // Taken from getStatusBarHeight, which falls back to 25dp when the system value is missing
        // or zero.
        DeviceInfo.statusHeight = getStatusBarHeight();

        //默认皮肤时，按页面设置状态栏颜色和字体颜色
        if (SeuMobileUtil.isDefault) {
            // Branches are tested in order and the first match wins, so RelativelyLoginActivity
            // takes this branch and its entry in a later list has no effect; every screen in none
            // of the lists ends in the white, light-mode branch.
            if (activity.getClassName().equals("OauthLoginActivity")||activity.getClassName().equals("EditUserDetailActivity")||activity.getClassName().equals("UserDetailActivity")||activity.getClassName().equals("RelativelyLoginActivity")||activity.getClassName().equals("ContactUserDetailActivity")) {
                // The colour passed here has alpha 0, so the status bar is fully transparent for
                // these detail and login screens.
                StatusBarUtil.setColor(activity, 0x00000000, 0);
                StatusBarUtil.setLightMode(activity);
            } else if (activity.getClassName().equals("MipcaActivityCapture")) {
                StatusBarUtil.setColor(activity, 0xff000000);
                StatusBarUtil.setDarkMode(activity);
            } else if (activity.getClassName().equals("MainActivity")||activity.getClassName().equals("RelativelyLoginActivity")||activity.getClassName().equals("IndexSearchActivity")||activity.getClassName().equals("SingleSearchActivity")||activity.getClassName().equals("MsgFriendsAddActivity")||activity.getClassName().equals("ContactActivity")||activity.getClassName().equals("MsgConversationSearchActivity")||activity.getClassName().equals("MsgContactsSearchActivity")||activity.getClassName().equals("MsgClusterMemberSearchActivity")||activity.getClassName().equals("SearchContactActivity")||activity.getClassName().equals("MoreOperationAboutFriendActivity")||activity.getClassName().equals("DialogPersonActivity")||activity.getClassName().equals("GroupMsgSelectRolesActivity")||activity.getClassName().equals("GroupMsgActivity")||activity.getClassName().equals("GroupMsgOrgContactActivity")||activity.getClassName().equals("GroupMsgEditContentActivity")||activity.getClassName().equals("GroupMsgSelectReceiverActivity")||activity.getClassName().equals("LoginActivity")||activity.getClassName().equals("MsgLinkUrlsActivity")||activity.getClassName().equals("MsgClusterActivity")||activity.getClassName().equals("DialogClusterActivity")||activity.getClassName().equals("MsgClusterSettingActivity")||activity.getClassName().equals("MsgClusterMembersActivity")||activity.getClassName().equals("MsgClusterManagerSetActivity")||activity.getClassName().equals("GroupMsgSelectRolesActivity")||activity.getClassName().equals("DialogFileDetailActivity")||activity.getClassName().equals("DialogRefSelectConvActivity")||activity.getClassName().equals("DialogClusterNoticeReadDetailActivity")||activity.getClassName().equals("DialogClusterNoticeAddActivity")||activity.getClassName().equals("DialogClusterNoticeDetailActivity")||activity.getClassName().equals("DialogClusterAlbumListActivity")||activity.getClassName().equals("DialogClusterAlbumUploadActivity")||activity.getClassName().equals("DialogClusterAlbumPictureActivity")||activity.getClassName().equals("DialogClusterAlbumPictureActivity")||activity.getClassName().equals("DialogPersonDetailActivity")||activity.getClassName().equals("MsgGroupManageActivity")||activity.getClassName().equals("MsgFriendsAddConfirmActivity")||activity.getClassName().equals("DialogMapDetailActivity")||activity.getClassName().equals("GroupMsgDetailActivity")||activity.getClassName().equals("DialogRequestActivity")||activity.getClassName().equals("DialogPersonDetailActivity")||activity.getClassName().equals("DealFriendRequestActivity")||activity.getClassName().equals("AcceptFriendRequestActivity")||activity.getClassName().equals("FriendRequestStateActivity")||activity.getClassName().equals("DialogFileNetDetailActivity")||activity.getClassName().equals("DialogFileNativeDetailActivity")||activity.getClassName().equals("DialogLinkActivity")||activity.getClassName().equals("DialogMapActivity")||activity.getClassName().equals("MsgFriendsSearchActivity")||activity.getClassName().equals("MsgCluster2MemberSearchActivity")||activity.getClassName().equals("ProcessedActivity")||activity.getClassName().equals("FlowPathActivity")||activity.getClassName().equals("MsgFileSelectActivity")) {
                //这些页面不修改状态栏
            }
            else if (activity.getClassName().equals("MineActivity")||activity.getClassName().equals("GroupMsgOrgUserSearchActivity")||activity.getClassName().equals("SelectFriendFromGroupActivity")||activity.getClassName().equals("ArticleFileDownLoadActivity")||activity.getClassName().equals("SudaMessageActivity")||activity.getClassName().equals("SudaAllMsgActivity")||activity.getClassName().equals("MyQRCodeActivity")||activity.getClassName().equals("MsgMainActivity")||activity.getClassName().equals("NewIndexSearchActivity")||activity.getClassName().equals("SingleNewSearchActivity")||activity.getClassName().equals("IntegralActivity")||activity.getClassName().equals("IntegralDetailActivity")||activity.getClassName().equals("IntegralObtainActivity")||activity.getClassName().equals("MyCodeActivity")) {
                //这些页面不修改状态栏
            }
            else {
                // Catch-all for the default skin: any screen not named above gets a white status
                // bar in light mode, including WelcomeActivity.
                StatusBarUtil.setColor(activity, Color.WHITE, 0);
                StatusBarUtil.setLightMode(activity);
            }
        } else{
            //清除状态栏的显示标志
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // With a non-default skin, a value of 0 clears every system UI visibility flag,
                // including any light-status-bar flag set earlier.
                getWindow().getDecorView().setSystemUiVisibility(0);
            }

        }
    }


    //窗口动画控制
    private void handleActivityAnimation() {
        Log.e("jyang", "activty name" + activity.getClassName());
        // Called from onCreate, finish and onBackPressed, so a screen uses the same transition
        // pair when it opens and when it closes. The listed screens keep the system default
        // transition. The last two branches pass the same resources, so MsgMainActivity behaves
        // like any other screen.
        if (activity.getClassName().equals("WelcomeActivity") || activity.getClassName().equals("MainActivity") || activity.getClassName().equals("SelectPicPopupWindow") || activity.getClassName().equals("SelectArticlePicWindow") || activity.getClassName().equals("CallMsgPopupWindow") || activity.getClassName().equals("RelativelyLoginActivity") || activity.getClassName().equals("FingerprintIdentificationActivity") || activity.getClassName().equals("AdvertActivity") || activity.getClassName().equals("SelectTypeSharePopupWindow") || activity.getClassName().equals("FileChooseActivity")) {
            //这些页面不设置切换动画
        } else if (activity.getClassName().equals("MipcaActivityCapture")) {
            overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
        } else if (activity.getClassName().equals("MsgMainActivity")) {
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        } else {
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
        // In onCreate this runs before a subclass's own onCreate body, so a presenter assigned
        // after super.onCreate is first attached by onResume.
        if (mPresenter != null) {
            mPresenter.attachView((V) this, this);
        }
    }

    /**
     * M 以上适配
     */
    private void changeStatusBarTextColor() {
        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);//设置状态栏黑色字体
        }
    }

    /**
     * Returns true for null or empty input. Otherwise it returns true only when every permission
     * is granted: the loop keeps going after a denial, but hasAll stays false once any check
     * fails.
     */
    public boolean checkPermissions(String[] permissions) {
        boolean hasAll = true;
        if (permissions == null || permissions.length == 0)
            return hasAll;

        for (String permission : permissions) {
            boolean hasPermission = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
            hasAll = hasPermission && hasAll;
        }

        return hasAll;
    }

    /**
     * Hook for subclasses; isAllSuccessed is false when grantResults is empty, as when a request is
     * cancelled.
     */
    protected void onRequestPermissionResult(int requestCode, boolean isAllSuccessed) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For example, [GRANTED, GRANTED] ends true and [GRANTED, DENIED] ends false; a single
        // denial anywhere makes the result false.
        boolean isAllSuccessed = grantResults.length > 0;
        for (int result : grantResults) {
            boolean b = result == PackageManager.PERMISSION_GRANTED;
            isAllSuccessed = isAllSuccessed && b;
        }
        onRequestPermissionResult(requestCode, isAllSuccessed);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attached on every resume, so a presenter is bound again before the screen becomes
        // visible even if it was detached earlier.
        if (mPresenter != null) {
            mPresenter.attachView((V) this, this);
        }
        // Only the first resume after the app went to the background passes this check; moving
        // between screens of the app leaves isActive true.
        if (!isActive) {
            isActive = true;
            Log.i("ACTIVITY", "程序从后台唤醒");

            // appVisit is the time onStop saved when the app last went to the background. A visit
            // is recorded only when DateUtil.isInSeconds does not accept that time and now within
            // 30 seconds, so a quick switch away and back is not counted.
            long appVisit = PreferenceUtil.getInstance(activity).queryPersistSysLong(SettingManager.getAppVisit);
            long lastAppVisit = System.currentTimeMillis();
            if (!DateUtil.isInSeconds(appVisit, lastAppVisit, 30)) {
                SeuMobileUtil.saveUserMobileVisit(activity);
            }

        }
    }

    @Override
    protected void onStop() {
        // Checked before super.onStop. When another screen of this app is already showing, the
        // package still has a foreground process and isActive stays set. Otherwise the current
        // time is saved for the comparison in onResume.
        if (!isAppOnForeground()) {
            isActive = false;
            Log.i("ACTIVITY", "程序进入后台");
            long appVisit = System.currentTimeMillis();
            PreferenceUtil.getInstance(activity).savePersistSys(SettingManager.getAppVisit, appVisit);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            // Detached after super.onDestroy; mPresenter itself is not cleared, so onResume would
            // attach it again only if this instance resumed, which a destroyed activity does not.
            mPresenter.detachView();
        }
    }


    public void toast(String msg) {
        ToastUtil.show(msg);
    }

    public String getClassName() {
        return getClass().getSimpleName();
    }

    //获取状态栏的高度
    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name. If the id is 0 or the size
        // resolves to 0 pixels, 25dp converted by dp2px is used instead.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        if (result == 0) {
            result = UICommonUtil.dp2px(this, 25);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // By default super.onBackPressed ends in finish(), which already calls
        // handleActivityAnimation, so the transition is requested again here.
        handleActivityAnimation();////直接返回上一页的动画处理。
    }

    public boolean isAppOnForeground() {
        // A null process list counts as not foreground. Only a process whose name equals the
        // package name exactly and whose importance is IMPORTANCE_FOREGROUND returns true, so the
        // app's other named processes are never matched.
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * 页面关闭的动画处理。
     */
    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the overridePendingTransition call inside applies to this
        // closing transition.
        handleActivityAnimation();
    }
}
