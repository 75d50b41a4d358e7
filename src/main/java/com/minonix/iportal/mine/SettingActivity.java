/*
 * Settings screen that shows a list of rows and hides or reveals each one according to
 * Urls.TargetType, whether a user is logged in, and debug mode. Every row click goes through
 * onClick to a handler that either opens a sub-screen or, when no user is logged in, starts the
 * login flow. Two switches, gesture lock and fingerprint lock, are stored per user in
 * PreferenceUtil and are never left on together. onResume and onActivityResult re-read the stored
 * values so the switches match after a return from login or lock registration. Other handlers
 * clear caches, upload error logs, log out through ExitUtil, and ask the server for a newer APK,
 * then download and open it.
 */
package com.minonix.iportal.mine;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.minonix.iportal.CloudLoginActivity;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.lock.LockRegisterActivity;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.ExitUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.MyUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.StorageUtils;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.umeng.analytics.MobclickAgent;
import com.wei.android.lib.fingerprintidentify.FingerprintIdentify;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置
 */
public class SettingActivity extends SudyActivity {

    /**
     * Kept as a field, unlike most rows, because onActivityResult shows it again once a user is
     * present.
     */
    private RelativeLayout jluzhChangePwdLayout;
    /**
     * Row with id change_pwd; it is shown only for TargetType 326 with a logged-in user, and a
     * click opens JustChangePswActivity.
     */
    private RelativeLayout justForgetPassWord;
    /**
     * Its checked state is also set by code in checkHasLock and onActivityResult, and each change
     * fires the listener set in initView.
     */
    private ToggleButton gesturePwdBtn;
    private ToggleButton fingerPwdBtn;
    /**
     * Update badge: shown when preference "sudy_version" equals "1" or a check finds a newer
     * version, and hidden on a failed check, on an up-to-date answer or after a successful
     * download.
     */
    private TextView hasVersionView;
    /**
     * Filled in initView and replaced by the upload callback's result; while it is false,
     * commitErrLogListener only shows a toast.
     */
    private boolean isHasErrorLog = false;

    /**
     * Sets activity_setting as the content view after the base setup; every findViewById in
     * initView depends on this layout.
     */
    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_setting);
    }

    /**
     * Adds the settings title and the back button on top of the base widget setup.
     */
    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName(getString(R.string.action_settings));
        setTitleBack(true, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Analytics event "set" with class name, event id and a label, sent on every creation,
        // including recreation after a configuration change.
        Map<String, Object> map = new HashMap<>();
        map.put("className", "SettingActivity");
        map.put("eventId", "set");
        map.put("value", "设置模块");

        MobclickAgent.onEventObject(this, "set",
                map);
        // Runs last, after the base onCreate has set up the activity, so the views it looks up
        // already exist.
        initView();
    }

    private void initView() {
        // Checked once per creation; a log written later is only noticed through the upload
        // callback's result.
        isHasErrorLog = SeuLogUtil.checkHasErrorLog();
        PreferenceUtil.getInstance(activity).queryPersistSysString(SeuMobileUtil.specificStyleBeginTime);
        PreferenceUtil.getInstance(activity).queryPersistSysString(SeuMobileUtil.specificStyleendTime);

        //屏蔽用量管理功能
        RelativeLayout countManagerLayout = (RelativeLayout) findViewById(R.id.count_manager);
        // For TargetType 335 the row is hidden; its click listener is still attached below, but a
        // GONE view receives no clicks.
        if (Urls.TargetType == 335) {
            countManagerLayout.setVisibility(View.GONE);
        }

        // The debug-only rows (hide_update, senior_clean) are made visible only in the SeuLogUtil
        // debug check further down.
        RelativeLayout hideUpdateLayout = (RelativeLayout) findViewById(R.id.hide_update);
        RelativeLayout seniorCleanLayout = (RelativeLayout) findViewById(R.id.senior_clean);
        RelativeLayout changeSkinLayout = (RelativeLayout) findViewById(R.id.change_skin);
        RelativeLayout serviceLayout = (RelativeLayout) findViewById(R.id.service);
        RelativeLayout deviceManagerLayout = (RelativeLayout) findViewById(R.id.device_manager);
        RelativeLayout msgManagerLayout = (RelativeLayout) findViewById(R.id.msg_manager);

        //屏蔽消息提醒
        if (Urls.TargetType == 335) {
            msgManagerLayout.setVisibility(View.GONE);
        }

        RelativeLayout changeGesturePwdLayout = (RelativeLayout) findViewById(R.id.change_gesturePwd);
        RelativeLayout commitErrLogLayout = (RelativeLayout) findViewById(R.id.commit_errlog);
        RelativeLayout clearCacheLayout = (RelativeLayout) findViewById(R.id.clear_cache);
        RelativeLayout fingerPwdLayout = (RelativeLayout) findViewById(R.id.finger_pwd);
        // Stored in a field so onActivityResult can show it after a login.
        jluzhChangePwdLayout = (RelativeLayout) findViewById(R.id.jluzh_change_pwd);
        RelativeLayout jluzhForgetPwdLayout = (RelativeLayout) findViewById(R.id.jluzh_forget_pwd);
        RelativeLayout checkVersionLayout = (RelativeLayout) findViewById(R.id.check_version);
        RelativeLayout emailIdentifyLayout = (RelativeLayout) findViewById(R.id.email_identify);
        RelativeLayout luasPasswordChangeLayout = (RelativeLayout) findViewById(R.id.luas_password_change);
        // sudaChangePsw and mSudaBindingLl are fields declared after onClick; they are assigned
        // here before any callback can use them.
        justForgetPassWord = (RelativeLayout) findViewById(R.id.change_pwd);
        sudaChangePsw = findViewById(R.id.suda_change_psw);
        fingerPwdBtn = (ToggleButton) findViewById(R.id.fingerPwd_switch_btn);
        gesturePwdBtn = (ToggleButton) findViewById(R.id.gesturePwd_switch_btn);
        mSudaBindingLl = findViewById(R.id.phone_layout);

        // Its visibility is set in onResume rather than here, so it follows logins and logouts
        // made on other screens.
        logoutTv = (TextView) findViewById(R.id.login_out);
        TextView currentVersionView = (TextView) findViewById(R.id.current_version);
        hasVersionView = (TextView) findViewById(R.id.content_hasNew_updateApp);

        // Code 0 means below API 23 or no usable fingerprint support, and the row is hidden; code
        // 1 (hardware present but fingerprint not enabled) keeps the row and is rejected when the
        // switch is turned on.
        int code = this.checkFingerprint();
        if (code == 0) {
            fingerPwdLayout.setVisibility(View.GONE);
        }

        if (Urls.TargetType == 335) {
            commitErrLogLayout.setVisibility(View.GONE);
        }
        // The same version text is sent to the update check and is part of the preference key in
        // hideUpdateListener, so all three must be changed together.
        currentVersionView.setText("当前版本是 2.0.8");
        String sudyVersion = PreferenceUtil.getInstance(SettingActivity.this).queryPersistSysString("sudy_version");
        // Only the exact string "1" shows the badge; null, "0" or any other value hides it.
        if (sudyVersion != null && sudyVersion.equals("1")) {
            hasVersionView.setVisibility(View.VISIBLE);
        } else {
            hasVersionView.setVisibility(View.GONE);
        }

        // Each target-specific block here only ever sets VISIBLE and needs a logged-in user. After
        // a later login, onActivityResult repeats the 320 and 901 cases but not the 329 or 326
        // ones.
        if (Urls.TargetType == 329 && SeuMobileUtil.getCurrentUser() != null) {
            emailIdentifyLayout.setVisibility(View.VISIBLE);
            luasPasswordChangeLayout.setVisibility(View.VISIBLE);
        }
        if (Urls.TargetType == 326 && SeuMobileUtil.getCurrentUser() != null) {
            justForgetPassWord.setVisibility(View.VISIBLE);
        }
        if (Urls.TargetType == 320 && SeuMobileUtil.getCurrentUser() != null) {
            jluzhChangePwdLayout.setVisibility(View.VISIBLE);
            jluzhForgetPwdLayout.setVisibility(View.VISIBLE);
        }

        if (SeuMobileUtil.getCurrentUser() != null && Urls.TargetType == 901) {
            mSudaBindingLl.setVisibility(View.VISIBLE);
        }

        //只有部分客户端用到修改suda密码
        if (Urls.TargetType == 901 || Urls.TargetType == 325 || Urls.TargetType == 333) {
            sudaChangePsw.setVisibility(View.VISIBLE);
        }


        if (SeuLogUtil.isLogDebug(getApplicationContext())) {
            hideUpdateLayout.setVisibility(View.VISIBLE);
            seniorCleanLayout.setVisibility(View.VISIBLE);
        }

        // Every row uses this activity as its click listener, and onClick dispatches on the view
        // id.
        countManagerLayout.setOnClickListener(this);
        hideUpdateLayout.setOnClickListener(this);
        seniorCleanLayout.setOnClickListener(this);
        deviceManagerLayout.setOnClickListener(this);
        msgManagerLayout.setOnClickListener(this);
        changeGesturePwdLayout.setOnClickListener(this);
        commitErrLogLayout.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);
        changeSkinLayout.setOnClickListener(this);
        serviceLayout.setOnClickListener(this);
        mSudaBindingLl.setOnClickListener(this);
        logoutTv.setOnClickListener(this);
        jluzhChangePwdLayout.setOnClickListener(this);
        jluzhForgetPwdLayout.setOnClickListener(this);
        checkVersionLayout.setOnClickListener(this);
        emailIdentifyLayout.setOnClickListener(this);
        luasPasswordChangeLayout.setOnClickListener(this);
        justForgetPassWord.setOnClickListener(this);
        sudaChangePsw.setOnClickListener(this);
        // This local shadows the inherited activity field inside the lambdas, so activity.activity
        // reaches that inherited field.
        final SettingActivity activity = this;
        // Fingerprint switch: turning it on is refused when the device reports code 1. Without a
        // user it starts login and leaves the switch checked until onResume re-reads the stored
        // flag. With a user it stores the flag and the owner's id, and turns the gesture switch
        // off.
        fingerPwdBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
            buttonView.setChecked(isChecked);
            if (isChecked) {
                if (activity.checkFingerprint() == 1) {
                    buttonView.setChecked(false);
                    activity.toast("当前设备指纹功能未开启!");
                    return;
                }

                if (SeuMobileUtil.getCurrentUser() == null) {
                    SeuMobileUtil.startLoginActivityForResult(activity);
                } else {
                    PreferenceUtil.getInstance(activity.activity).savePersistSys(SeuMobileUtil.isFingerPassWord, isChecked);
                    PreferenceUtil.getInstance(activity.activity).savePersistSys(SeuMobileUtil.fingerPwUserID,
                            SeuMobileUtil.getCurrentUser().getId());
                    //手势密码跟指纹密码不能同时开启
                    if (activity.gesturePwdBtn.isChecked()) {
                        activity.gesturePwdBtn.setChecked(false);
                    }
                }
            } else {
                // Stores false together with the current user's id; with no user nothing is
                // written. checkHasLock needs both a matching id and a true flag to show the
                // switch on.
                if (SeuMobileUtil.getCurrentUser() != null) {
                    PreferenceUtil.getInstance(activity.activity).savePersistSys(SeuMobileUtil.isFingerPassWord, isChecked);
                    PreferenceUtil.getInstance(activity.activity).savePersistSys(SeuMobileUtil.fingerPwUserID,
                            SeuMobileUtil.getCurrentUser().getId());
                }
            }


        });
        // Gesture switch: turning it on with a user first turns the fingerprint switch off, whose
        // listener stores false. It then looks for a stored password and opens
        // LockRegisterActivity with request code 0 only when none is found. Turning it off clears
        // the "isOn" flag and the stored lock.
        gesturePwdBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
            buttonView.setChecked(isChecked);
            if (isChecked) {  //开启手势密码
                if (SeuMobileUtil.getCurrentUser() == null) {
                    SeuMobileUtil.startLoginActivityForResult(activity);
                } else {
                    //手势密码跟指纹密码不能同时开启
                    if (activity.fingerPwdBtn.isChecked()) {
                        activity.fingerPwdBtn.setChecked(false);
                    }
                    buttonView.setChecked(true);
                    String pass = null;
                    long userId = SeuMobileUtil.getCurrentUserId();
                    // A user id of 0 is treated as no user, so pass stays null and registration is
                    // opened.
                    if (userId != 0) {
                        String lockStr = PreferenceUtil.getInstance(activity).queryPersistSysString("gestureLock" + userId);
                        // Values of length 0 or 1 are skipped. Malformed JSON or a missing
                        // "password" key throws JSONException, which is caught and leaves pass
                        // null, so registration opens.
                        if (lockStr != null && lockStr.length() > 1) {
                            try {
                                JSONObject json = new JSONObject(lockStr);
                                pass = json.get("password").toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                        }
                    }
                    // When a password already exists, the switch simply stays checked and nothing
                    // is written here.
                    if (pass == null) {
                        Intent intent2 = new Intent(activity, LockRegisterActivity.class);
                        startActivityForResult(intent2, 0);
                    }
                }
            } else {//关闭手势密码
                // Replacing the lock with null means the next turn-on finds no password and goes
                // through registration again.
                buttonView.setChecked(false);
                long userId = SeuMobileUtil.getCurrentUserId();
                PreferenceUtil.getInstance(activity).savePersistSys("isOn", false);
                PreferenceUtil.getInstance(activity).savePersistSys("gestureLock" + userId, null);

            }
        });
    }

    /**
     * 点击回调
     */
    @Override
    public void onClick(View v) {
        // The base class handles the click first; ids not listed fall through with no action.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.count_manager:  //用量管理
                countManagerListener();
                break;
            case R.id.change_pwd:
                changePwdListener(); //忘记密码
                break;
            case R.id.msg_manager://消息提醒
                msgRemindManageListener();
                break;
            case R.id.device_manager://设备管理
                deviceBindManageListener();
                break;
            case R.id.change_gesturePwd: //手势密码切换
                changeGesturePwdListener();
                break;
            case R.id.clear_cache: //清除缓存
                clearCacheListener();
                break;
            case R.id.change_skin: //切换主题
                changeSkin();
                break;
            case R.id.service: //切换服务
                serviceListener();
                break;
            case R.id.login_out: //注销登陆
                loginOutListener();
                break;
            case R.id.hide_update: //不显示更新代码
                hideUpdateListener();
                break;
            case R.id.commit_errlog: //提交错误日志
                commitErrLogListener();
                break;
            case R.id.senior_clean: //高级清理
                seniorCleanListener();
                break;
            case R.id.jluzh_change_pwd: //更改密码
                toJluzhChangePwd();
                break;
            case R.id.jluzh_forget_pwd: //忘记密码
                toJluzhForgetPwd();
                break;
            case R.id.check_version: //检查最新版本
                checkForUpdate();
                break;
            case R.id.email_identify: //邮件系统-身份验证
                emailIdentify();
                break;
            case R.id.luas_password_change: //luas-密码更改
                changeLuasPassWord();
                break;
            case R.id.phone_layout:
                toBinding();
                break;
            case R.id.suda_change_psw:
                changePwdOfSuda();
                break;
        }
    }

    private View mSudaBindingLl;
    private View sudaChangePsw;

    /**
     * The intent is built up front but only started when a user is logged in; otherwise the login
     * screen is launched.
     */
    private void changePwdOfSuda() {
        Intent intent = new Intent(this, SudaChangePswActivity.class);
        if (SeuMobileUtil.getCurrentUser() == null) {
            SeuMobileUtil.startLoginActivityForResult(this);
        } else {
            startActivity(intent);
        }
    }

    /**
     * Opens BindingPhoneNumberActivity for a logged-in user, otherwise starts login for a result.
     */
    private void toBinding() {
        if (SeuMobileUtil.getCurrentUser() == null) {
            SeuMobileUtil.startLoginActivityForResult(this);
        } else {
            startActivity(new Intent(this, BindingPhoneNumberActivity.class));
        }
    }

    /**
     * Runs after initView on first display and again after every return to this screen, so the
     * logout row and both switches follow the current login state.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (SeuMobileUtil.getCurrentUser() != null) {
            logoutTv.setVisibility(View.VISIBLE);
        } else {
            logoutTv.setVisibility(View.GONE);
        }

        // setChecked fires the listeners only when the state changes, and those listeners write
        // preferences, so order matters. The gesture state is applied first, and if that turns it
        // on, its listener clears the fingerprint flag before that flag is read below.
        checkHasLock();
    }

    /**
     * Syncs both switches from the stored per-user data without any user action. The lock JSON
     * under "gestureLock" plus the user id gives the gesture state through its "openClose" value,
     * and the fingerprint flag counts only when its stored owner id equals the current user.
     */
    private void checkHasLock() {
        long userId = SeuMobileUtil.getCurrentUserId();
        if (userId != 0) {
            String lockStr = PreferenceUtil.getInstance(this).queryPersistSysString("gestureLock" + userId);
            if (lockStr != null && lockStr.length() > 1) {
                try {
                    JSONObject json = new JSONObject(lockStr);
                    String openClose = json.get("openClose").toString().trim();
                    // openClose "1" turns the switch on; any other number, such as "0", turns it
                    // off.
                    if (Integer.parseInt(openClose) == 1) {
                        gesturePwdBtn.setChecked(true);
                    } else {
                        gesturePwdBtn.setChecked(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
            } else {
                gesturePwdBtn.setChecked(false);
            }

            // Example: the flag was saved by user 5 and user 7 is now logged in; 5 != 7, so the
            // switch shows off even though the flag is true.
            long fingerPwUserID = PreferenceUtil.getInstance(activity).queryPersistSysLong(SeuMobileUtil.fingerPwUserID);
            boolean isFinger = PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.isFingerPassWord);
            if (fingerPwUserID == userId && isFinger) {
                fingerPwdBtn.setChecked(true);
            } else {
                fingerPwdBtn.setChecked(false);
            }
        } else {
            // With no user, both switches are forced off.
            gesturePwdBtn.setChecked(false);
            fingerPwdBtn.setChecked(false);
        }
    }

    /**
     * 用量管理
     */
    private void countManagerListener() {
        // Same pattern as the other gated handlers: with no user it starts the login screen for a
        // result, which comes back through onActivityResult; otherwise it opens
        // UserDetailActivity.
        if (SeuMobileUtil.getCurrentUser() == null) {
            SeuMobileUtil.startLoginActivityForResult(this);
        } else {
            Intent intent = new Intent(activity, UserDetailActivity.class);
            startActivity(intent);
        }

    }

    /**
     * 忘记密码
     */
    private void changePwdListener() {

        // Opens JustChangePswActivity for a logged-in user, otherwise starts login.
        if (SeuMobileUtil.getCurrentUser() == null) {
            SeuMobileUtil.startLoginActivityForResult(this);
        } else {
            Intent intent = new Intent(activity, JustChangePswActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 设备管理
     */
    private void deviceBindManageListener() {

        // Opens DeviceBindManageActivity for a logged-in user, otherwise starts login.
        if (SeuMobileUtil.getCurrentUser() == null) {
            SeuMobileUtil.startLoginActivityForResult(this);
        } else {
            Intent intent = new Intent(activity, DeviceBindManageActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 消息提醒
     */
    private void msgRemindManageListener() {
        // Opens MsgSettingActivity for a logged-in user, otherwise starts login.
        if (SeuMobileUtil.getCurrentUser() == null) {
            SeuMobileUtil.startLoginActivityForResult(this);
        } else {
            Intent intent = new Intent(activity, MsgSettingActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 手势密码
     */
    private void changeGesturePwdListener() {
        // Opens LockRegisterActivity without a request code, so its result never reaches
        // onActivityResult; the gesture switch is re-synced by onResume instead.
        if (SeuMobileUtil.getCurrentUser() == null) {
            SeuMobileUtil.startLoginActivityForResult(this);
        } else {
            Intent intent = new Intent(activity, LockRegisterActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Blocks a second upload while one is running; set before the call and cleared only inside the
     * callback.
     */
    private boolean submiting = false;

    /**
     * 提交错误日志
     */
    private void commitErrLogListener() {
        // Returns with a toast when no error log was found, and returns silently while an upload
        // is already in progress.
        if (!isHasErrorLog) {
            toast("暂无日志可以提交");
            return;
        }
        if (submiting) {
            return;
        }
        submiting = true;
        SettingActivity activity = this;
        // The callback clears the busy flag, shows any message, and when result is non-null uses
        // it as the new error-log state, so a later tap after a successful upload can report that
        // nothing is left.
        MyUtil.getInstance().submitErrorLog(this, (success, message, result) -> {
            activity.submiting = false;
            if (message != null) {
                activity.toast(message);
            }

            if (result != null) {
                activity.isHasErrorLog = (boolean) result;
            }
        });
    }

    /**
     * 清理缓存
     */
    private void clearCacheListener() {
        // Glide's disk cache must be cleared off the main thread, so it runs on a single-thread
        // executor, while the memory cache is cleared on the main thread. The four directories and
        // the preference caches are cleared synchronously before the dialog is dismissed.
        ProgressDialog progressDialog = CommonProgressDialog.createCommonProgressDialog(this, null, "正在清理缓存。。。");
        SettingActivity activity = this;
        Executors.newSingleThreadExecutor().execute(() -> {
            Glide.get(activity).clearDiskCache();
        });
        Glide.get(this).clearMemory();
        // The four locations are the StorageUtils cache directory, the FileUtil directory for
        // SUDY_TAG, the app's internal cache directory and the package folder under external
        // storage.
        File file1 = StorageUtils.getCacheDirectory(this);
        File file2 = new File(FileUtil.getDirectory(SeuUtil.SUDY_TAG));
        File file3 = getApplicationContext().getCacheDir();
        File file4 = new File(FileUtil.EXTERNALS_STORAGE + "/com.minonix.iportal/");
        SeuUtil.clearFiles(file1, file2, file3, file4);

        // Drops Picasso's cached avatar for the header URL built from the user id (0 when logged
        // out) and for the user's own head URL, so both reload from the network.
        long userId = SeuMobileUtil.getCurrentUserId();  //头像缓存
        String url = Urls.ShowNormalHeader_Url + "?userId=" + userId;
        Picasso.get().invalidate(url);

        String myHead = ShowHeadUtil.getMyHeadUrl();
        Picasso.get().invalidate(myHead);

        // Clears both the system-level and the user-level preference caches.
        PreferenceUtil.getInstance(getApplicationContext()).clearCacheSys();
        PreferenceUtil.getInstance(getApplicationContext()).clearCacheUser();

        progressDialog.dismiss();
        SeuUtil.getFileSizeStr(file1, file2, file3, file4);
        // The WebView cache is cleared last, after the dialog is already dismissed.
        SeuUtil.clearWebviewCache(activity.activity);
        ToastUtil.show("缓存清理成功");
    }

    private TextView logoutTv;

    /**
     * 切换主题
     */
    private void changeSkin() {
        // Opens ChangeSkinActivity and resets the stored isImgaeToolbar flag to false every time
        // it is opened.
        Intent intent = new Intent(this, ChangeSkinActivity.class);
        startActivity(intent);
        PreferenceUtil.getInstance(activity).savePersistSys(SeuMobileUtil.isImgaeToolbar, false);
    }

    /**
     * 切换服务
     */
    private void serviceListener() {
        // Opens LuasServiceActivity with no login check.
        Intent intent = new Intent(this, LuasServiceActivity.class);
        startActivity(intent);
    }

    /**
     * Prevents a second logout while ExitUtil is working; it is cleared in both onDone and onFail.
     */
    private boolean isExiting = false;

    /**
     * 注销登录
     */
    private void loginOutListener() {
        // The done listener is registered before exitClear starts, so the completion callback has
        // a listener to reach.
        if (!isExiting) {
            isExiting = true;
            ExitUtil exitUtil = new ExitUtil(this);
            exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {
                // After logout: with MustLogin == 1 and no user left, the login screen starts in a
                // fresh task, so Back cannot return to settings. Any other MustLogin value stores
                // isNeedGetNet false, returns RESULT_OK to the caller and finishes. The "isOn"
                // gesture flag is cleared in every case.
                @Override
                public void onDone() {
                    isExiting = false;
                    if (Urls.MustLogin == 1) {
                        //已登录判断
                        if (SeuMobileUtil.getCurrentUser() == null) {
                            if (Urls.TargetType == 335) {
                                // TargetType 335 uses CloudLoginActivity and every other target
                                // uses LoginActivity; CLEAR_TASK together with NEW_TASK removes
                                // the activities already in the task.
                                Intent intent = new Intent(SettingActivity.this,
                                        CloudLoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else {
                                Intent homeIntent = new Intent(SettingActivity.this,
                                        LoginActivity.class);
                                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(homeIntent);
                            }
                        }
                    } else {
                        PreferenceUtil.getInstance(activity).saveCacheSys(SeuMobileUtil.isNeedGetNet, false);
                        setResult(RESULT_OK);
                        finish();
                    }

                    PreferenceUtil.getInstance(SettingActivity.this).savePersistSys("isOn",
                            false);    //logout取消手势密码开关状态
                }

                // Logout failed: only the busy flag is released, and the user stays on this
                // screen.
                @Override
                public void onFail() {
                    isExiting = false;
                }
            });

            exitUtil.exitClear(SeuMobileUtil.getCurrentUserId());
        }

    }

    /**
     * 不显示升级
     */
    private void hideUpdateListener() {
        // Writes the flag that hides upgrades and resets the cached value under a key that
        // contains the version text. The effect is seen only after the client is restarted, as the
        // toast says.
        PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("DEBUG_SECRET_UPDATE", "1");
        PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys("getDefaultDiteFromNet2.0.8",
                0L);
        toast("隐藏升级模式已开启,请退出重新进入客户端");
    }

    /**
     * 高级清理
     */
    private void seniorCleanListener() {
        // Opens SeniorCleanActivity; the row is only visible in debug mode.
        Intent intent = new Intent(this, SeniorCleanActivity.class);
        startActivity(intent);

    }

    /**
     * 更改密码
     */
    private void toJluzhChangePwd() {
        // Opens JluzhChangePwdActivity; the row is visible only for TargetType 320 with a user.
        Intent intent = new Intent(this, JluzhChangePwdActivity.class);
        startActivity(intent);
    }

    /**
     * 忘记密码
     */
    private void toJluzhForgetPwd() {
        // Opens JluzhForgetPwdActivity; the row is visible only for TargetType 320 with a user.
        Intent intent = new Intent(this, JluzhForgetPwdActivity.class);
        startActivity(intent);
    }

    /**
     * Created in downloadApk and used by that download's progress, success and failure callbacks.
     */
    private ProgressDialog downloadApkProgressDialog;

    /**
     * 检查新版本
     */
    private void checkForUpdate() {
        // Posts the version text to the update URL. A new version is reported when "result" is "1"
        // and data.version, read as a string, is longer than 4 characters; the same key is then
        // read as an object holding downloadUrl and newVersion.
        RequestParams params = new RequestParams();
        params.put("version", "2.0.8");
        SeuHttpClient.getClient().post(Urls.CheckForUpdate_App_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                hasVersionView.setVisibility(View.GONE);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            JSONObject dataObj = response.getJSONObject("data");
                            String versionFlag = dataObj.getString("version");
                            // A JSON object read with getString comes back as its JSON text, which
                            // is longer than 4 characters. A JSON null becomes "null", exactly 4
                            // characters, and an empty string is 0, so both take the up-to-date
                            // branch.
                            if (versionFlag != null && versionFlag.length() > 4) {
                                // The cached CheckForUpdateTime37 value is reset to 0 in both the
                                // new-version and the up-to-date branches.
                                PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys("CheckForUpdateTime37",
                                        0L);

                                // getJSONObject throws JSONException when the value is missing or
                                // is not an object; the catch below then hides the badge.
                                JSONObject versionDataObj = dataObj.getJSONObject("version");
                                if (versionDataObj != null) {
                                    String downLoadUrl = versionDataObj.getString("downloadUrl");
                                    String newVersion = versionDataObj.getString("newVersion");
                                    hasVersionView.setVisibility(View.VISIBLE);
                                    AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
                                        @Override
                                        public void onConfirm() {
                                            // The APK is written to DIALOG_APK_PATH plus
                                            // "seu_mobile.apk", and the parent directories are
                                            // created first so the file can be opened for writing.
                                            String apkPath = SettingManager.DIALOG_APK_PATH + "seu_mobile.apk";
                                            File file = new File(apkPath);
                                            File parent = file.getParentFile();
                                            if (!parent.exists()) {
                                                parent.mkdirs();
                                            }
                                            downloadApk(downLoadUrl, file);
                                        }
                                    }, new String[]{"发现新版本，版本号：" + newVersion + "，是否更新？"});
                                }
                            } else {
                                // Up to date: the badge is hidden and "sudy_version" is stored as
                                // "0", so the next initView keeps it hidden.
                                hasVersionView.setVisibility(View.GONE);
                                PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("sudy_version", "0");
                                PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys("CheckForUpdateTime37",
                                        0L);

                                toast("当前已是最新版本");
                            }
                        } else {
                            hasVersionView.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        hasVersionView.setVisibility(View.GONE);
                        SeuLogUtil.error(e);
                    }
                }
                // The base handler runs after this handling in every case, including a null
                // response.
                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    /**
     * 邮件系统-身份验证
     */
    private void emailIdentify() {
        Intent intent = new Intent(this, LuasFindPassWordActivity.class);
        intent.putExtra("fromType", 2);
        startActivity(intent);
    }

    /**
     * luas-密码更改
     */
    private void changeLuasPassWord() {
        Intent intent = new Intent(this, LuasFindPassWordActivity.class);
        intent.putExtra("fromType", 1);
        startActivity(intent);
    }

    /**
     * Only RESULT_OK results are handled. Request code 0 is the lock registration started by the
     * gesture switch. Request code 3002 re-reads the gesture lock and reveals the rows that
     * initView shows only when a user is present.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                // Setting the switch fires the gesture listener, so a true value also turns the
                // fingerprint switch off; a missing extra counts as false.
                boolean isOpenGesture = data.getBooleanExtra("isOn", false);
                gesturePwdBtn.setChecked(isOpenGesture);
            }
            if (requestCode == 3002) {
                User user = SeuMobileUtil.getCurrentUser();
                long userId = SeuMobileUtil.getCurrentUserId();
                if (userId != 0) {
                    String lockStr = PreferenceUtil.getInstance(this).queryPersistSysString("gestureLock" + userId);
                    if (lockStr != null && lockStr.length() > 1) {
                        try {
                            JSONObject json = new JSONObject(lockStr);
                            String openClose = json.get("openClose").toString().trim();
                            if (Integer.parseInt(openClose) == 1) {
                                gesturePwdBtn.setChecked(true);
                            } else {
                                gesturePwdBtn.setChecked(false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            SeuLogUtil.error(e);
                        }
                    } else {
                        gesturePwdBtn.setChecked(false);
                    }
                }
                // Repeats the TargetType 320 and 901 cases from initView, because those rows could
                // not be shown while no user was logged in.
                if (Urls.TargetType == 320 && user != null) {
                    jluzhChangePwdLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.jluzh_forget_pwd).setVisibility(View.VISIBLE);
                }

                if (Urls.TargetType == 901 && user != null) {
                    mSudaBindingLl.setVisibility(View.VISIBLE);
                    sudaChangePsw.setVisibility(View.VISIBLE);
                }
            }
        }
        // The base class receives every result after the local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Downloads url into file1 and shows a kilobyte progress dialog built around the handle
     * returned by get. On success the badge state is reset and the APK is opened; on failure the
     * dialog is only dismissed.
     */
    private void downloadApk(String url, final File file1) {
        RequestParams params = new RequestParams();

        downloadApkProgressDialog = CommonProgressDialog.createDownloadProgressDialog(this, null,
                SeuHttpClient.getClient().get(url, params, new SudyFileHttpResponseHandler(file1) {
                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        super.onProgress(bytesWritten, totalSize);
                        // 以kb显示下载进度
                        downloadApkProgressDialog.setProgressNumberFormat("%1d kb/%2d kb");
                        // Bytes become kilobytes by dividing by 1024: 2,097,152 total and
                        // 1,048,576 written give a maximum of 2048 and progress of 1024.
                        downloadApkProgressDialog.setMax((int) totalSize / 1024);
                        downloadApkProgressDialog.setProgress((int) bytesWritten / 1024);
                    }

                    @Override
                    public void onSuccess(int i, Header[] headers, File file) {
                        downloadApkProgressDialog.dismiss();
                        // Only an existing file resets "sudy_version" to "0", hides the badge and
                        // is handed to FileUtil.openApk.
                        if (file.exists()) {
                            PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("sudy_version", "0");
                            hasVersionView.setVisibility(View.GONE);
                            FileUtil.openApk(activity, file);
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
                        downloadApkProgressDialog.dismiss();
                    }
                }));

    }

    /**
     * 检查版本是否支持指纹识别
     *
     * @return 0 - 不支持指纹， 1- 有指纹但未开启， 2 - 可用状态
     */
    public int checkFingerprint() {
        // Starts at 0 and stays 0 below API 23, so the library is never consulted there. Hardware
        // present but fingerprint not enabled gives 1, and fingerprint enabled gives 2.
        int canUse = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintIdentify mFingerprintIdentify = new FingerprintIdentify(this);
            mFingerprintIdentify.setSupportAndroidL(true); // 5.0以下的SDK版本是否支持指纹功能，默认：不支持
            mFingerprintIdentify.init();
            if (mFingerprintIdentify.isHardwareEnable() && !mFingerprintIdentify.isFingerprintEnable()) {
                //有指纹设备但未开启
                canUse = 1;
            } else if (mFingerprintIdentify.isFingerprintEnable()) {
                //可用
                canUse = 2;
            }
        }
        return canUse;
    }
}
