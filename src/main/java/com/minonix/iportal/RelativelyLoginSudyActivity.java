/*
 * Base Activity that gives screens shared setup. In onCreate it decides translucency and
 * status-bar styling by matching fragments against the activity's toString(). It also stores
 * screen and status-bar sizes in the static DeviceInfo fields and picks an entry transition. An
 * optional presenter is attached whenever handleActivityAnimation runs and on every resume, and
 * detached in onDestroy. The static isActive flag follows the whole app's foreground state: onStop
 * clears it when the package's process is no longer foreground, and the next onResume sets it
 * again.
 */
package com.minonix.iportal;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.minonix.iportal.presenters.NetBasePresenter;
import com.minonix.iportal.skin.StatusBarUtil;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.DeviceInfo;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;

import java.util.List;

/**
 * 可能与登陆页面相关的activitys
 */
public class RelativelyLoginSudyActivity<V,T extends NetBasePresenter<V>> extends Activity {
    /**
     * Object.toString() gives the fully qualified class name plus a hash code, so each instance
     * gets its own tag.
     */
    public String TAG = this.toString();
    /**
     * Self-reference assigned in onCreate; the status-bar and transition checks below match on its
     * toString().
     */
    protected RelativelyLoginSudyActivity activity;
    /**
     * Static, so every subclass instance shares it; it describes the app, not this single screen.
     */
    public static boolean isActive = false;
    /**
     * Stays null unless a subclass assigns it, and each use below checks for null.
     */
    public T mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //判断是否透明状态
        if(!this.toString().contains("RelativelyLoginActivity")
                && !this.toString().contains("FileChooseActivity")
                && !this.toString().contains("SelectArticlePicWindow")
                && !this.toString().contains("DialogSavePicActivity")){
            // The matching relies on toString() beginning with the class name, so any class whose
            // name contains a fragment also matches; for example, "MyFileChooseActivity" contains
            // "FileChooseActivity".
            StatusBarUtil.setTranslucent(this);
        }

        super.onCreate(savedInstanceState);
        activity = this;
        handleActivityAnimation();
        // These static values are overwritten each time any subclass is created. displayHeight
        // subtracts dp2px(activity, 25) from the screen height, independently of statusHeight.
        DeviceInfo.screenWidth = SeuMobileUtil.getScreenWidth(this);
        DeviceInfo.screenHeight = SeuMobileUtil.getScreenHeight(this);
        DeviceInfo.displayHeight = DeviceInfo.screenHeight - UICommonUtil.dp2px(activity, 25);
        DeviceInfo.statusHeight = getStatusBarHeight();
        // When isDefault is set, there are three outcomes: screens in the first list get a
        // transparent bar with setLightMode and return early; screens in the second list get no
        // colour call; all other screens get a white bar with setLightMode.
        if (SeuMobileUtil.isDefault) {
            if(activity.toString().contains("EditUserDetailActivity")
                    || activity.toString().contains("UserDetailActivity")
                    || activity.toString().contains("RelativelyLoginActivity")
                    || activity.toString().contains("ContactUserDetailActivity")
                    || activity.toString().contains("FileChooseActivity")
                    || activity.toString().contains("SelectArticlePicWindow")
                    || activity.toString().contains("DialogSavePicActivity")){

                StatusBarUtil.setColor(activity,Color.TRANSPARENT,0);
                StatusBarUtil.setLightMode(activity);
                // Returning here also skips the second list, so names that appear in both lists,
                // such as RelativelyLoginActivity, only get the transparent treatment.
                return;
            }

            // The match is by substring, so "LoginActivity" also covers CloudLoginActivity, and
            // "MainActivity" covers any name containing it. Matching screens fall into the empty
            // branch and get no status-bar colour call.
            if(activity.toString().contains("MainActivity")
                    || activity.toString().contains("RelativelyLoginActivity")
                    || activity.toString().contains("IndexSearchActivity")
                    || activity.toString().contains("SingleSearchActivity")
                    || activity.toString().contains("MsgFriendsAddActivity")
                    || activity.toString().contains("ContactActivity")
                    || activity.toString().contains("MsgConversationSearchActivity")
                    || activity.toString().contains("MsgContactsSearchActivity")
                    || activity.toString().contains("SearchContactActivity")
                    || activity.toString().contains("MoreOperationAboutFriendActivity")
                    || activity.toString().contains("DialogPersonActivity")
                    || activity.toString().contains("GroupMsgSelectRolesActivity")
                    || activity.toString().contains("GroupMsgActivity")
                    || activity.toString().contains("GroupMsgOrgContactActivity")
                    || activity.toString().contains("GroupMsgEditContentActivity")
                    || activity.toString().contains("GroupMsgSelectReceiverActivity")
                    || activity.toString().contains("LoginActivity")
                    || activity.toString().contains("MsgLinkUrlsActivity")
                    || activity.toString().contains("MsgClusterActivity")
                    || activity.toString().contains("DialogClusterActivity")
                    || activity.toString().contains("MsgClusterSettingActivity")
                    || activity.toString().contains("MsgClusterMembersActivity")
                    || activity.toString().contains("MsgClusterManagerSetActivity")
                    || activity.toString().contains("GroupMsgSelectRolesActivity")
                    || activity.toString().contains("DialogFileDetailActivity")
                    || activity.toString().contains("DialogRefSelectConvActivity")
                    || activity.toString().contains("DialogClusterNoticeReadDetailActivity")
                    || activity.toString().contains("DialogClusterNoticeAddActivity")
                    || activity.toString().contains("DialogClusterNoticeDetailActivity")
                    || activity.toString().contains("DialogClusterAlbumListActivity")
                    || activity.toString().contains("DialogClusterAlbumUploadActivity")
                    || activity.toString().contains("DialogClusterAlbumPictureActivity")
                    || activity.toString().contains("DialogClusterAlbumPictureActivity")
                    || activity.toString().contains("DialogPersonDetailActivity")
                    || activity.toString().contains("MsgGroupManageActivity")
                    || activity.toString().contains("MsgFriendsAddConfirmActivity")
                    || activity.toString().contains("DialogMapDetailActivity")
                    || activity.toString().contains("GroupMsgDetailActivity")
                    || activity.toString().contains("DialogRequestActivity")
                    || activity.toString().contains("DialogPersonDetailActivity")
                    || activity.toString().contains("DealFriendRequestActivity")
                    || activity.toString().contains("AcceptFriendRequestActivity")
                    || activity.toString().contains("FriendRequestStateActivity")
                    || activity.toString().contains("DialogFileNetDetailActivity")
                    || activity.toString().contains("DialogFileNativeDetailActivity")
                    || activity.toString().contains("DialogLinkActivity")
                    || activity.toString().contains("DialogMapActivity")
                    || activity.toString().contains("MsgFriendsSearchActivity")
                    || activity.toString().contains("MsgCluster2MemberSearchActivity")
                    || activity.toString().contains("ProcessedActivity")
                    || activity.toString().contains("FlowPathActivity")
                    || activity.toString().contains("MsgFileSelectActivity")
                    || activity.toString().contains("MineActivity")
                    || activity.toString().contains("FileChooseActivity")
                    || activity.toString().contains("SelectArticlePicWindow")
                    || activity.toString().contains("DialogSavePicActivity")){

            }else{
                // 0xFFFFFFFF is opaque white, with an alpha of FF.
                StatusBarUtil.setColor(activity,0xFFFFFFFF,0);
                StatusBarUtil.setLightMode(activity);
            }
        }else{
            // 6.0 及以上清除状态栏的系统 UI 标志
            if(Build.VERSION.SDK_INT >=23){
                // Passing 0 clears every system UI flag on the decor view, including any
                // light-status-bar flag, so the status-bar icons return to the default light
                // colour.
                getWindow().getDecorView().setSystemUiVisibility(0);
            }
        }
    }

    /**
     * handle the animation between activity
     */
    private void handleActivityAnimation() {
        // Welcome, main, advert and popup-style screens keep the system transition.
        // MipcaActivityCapture slides in from the bottom, and every other screen uses
        // left_in/right_out. overridePendingTransition affects the transition just started or
        // finished, which is why this method is called after super.onCreate, super.onBackPressed
        // and super.finish.
        if (!activity.toString().contains("WelcomeActivity")
                && !activity.toString().contains("MainActivity")
                && !activity.toString().contains("SelectPicPopupWindow")
                && !activity.toString().contains("SelectArticlePicWindow")
                && !activity.toString().contains("CallMsgPopupWindow")
                && !activity.toString().contains("RelativelyLoginActivity")
                && !activity.toString().contains("FingerprintIdentificationActivity")
                && !activity.toString().contains("AdvertActivity")
                && !activity.toString().contains("SelectTypeSharePopupWindow")
                && !activity.toString().contains("FileChooseActivity")
                && !activity.toString().contains("DialogSavePicActivity")) {
            if (activity.toString().contains("MipcaActivityCapture")) {
                overridePendingTransition(R.anim.push_bottom_in,R.anim.push_bottom_out);
            }else{
                overridePendingTransition(R.anim.left_in,R.anim.right_out);
            }
        }

        // Because attachment also happens here, a non-null presenter is attached again on finish
        // and on Back as well as on create.
        if(mPresenter != null) {
            mPresenter.attachView(this,this);
        }
    }

    /**
     * 更改状态栏字体颜色
     */
    private void changeStatusBarTextColor(){
        if (Build.VERSION.SDK_INT >= 23) {  //android 6.0以上的才能修改字体颜色
            // Passing only this flag replaces any other system UI flags that were set on the decor
            // view.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attaching on every resume means attachView may be called several times with the same
        // view.
        if(mPresenter != null) {
            mPresenter.attachView(this,this);
        }

        // isActive starts false, so the first resume after the process starts is logged as a
        // wake-up, as is the first resume after onStop cleared the flag.
        if (!isActive) {
            isActive = true;
            Log.i("ACTIVITY", "程序从后台唤醒");
        }
    }

    @Override
    protected void onStop() {
        // This runs after the screen has stopped. If another activity of this app is already in
        // front, the process is still foreground and the flag stays set.
        if (!isAppOnForeground()) {
            //app 进入后台
            isActive = false;//记录当前已经进入后台
            Log.i("ACTIVITY", "程序进入后台");
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mPresenter != null) {
            // Only detaches; mPresenter itself keeps its reference after destruction.
            mPresenter.detachView();
        }
    }

    /**
     * Shared back-button listener; finish() in turn applies the transition choice.
     */
    protected View.OnClickListener backListener = view -> finish();

    protected void toast(String msg) {
        ToastUtil.show(msg);
    }

    public String getClassName(){
        // Gives just the simple name, such as "MainActivity", whereas TAG includes the package and
        // a hash.
        return getClass().getSimpleName();
    }
    /**
     * 获取状态栏高度
     */
    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform "status_bar_height" dimen by name; an id of 0 means it was not
        // found. Both a missing dimen and a size of 0 fall back to dp2px(this, 25).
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
        handleActivityAnimation();
    }

    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the device

        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A null list is treated as being in the background.
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }

        return false;
    }


    @Override
    public void finish() {
        super.finish();

        handleActivityAnimation();
    }
}
