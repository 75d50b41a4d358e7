/*
 * Launch screen that runs the app's startup work once the needed runtime permissions are in place.
 * On API 23 and above, PermissionsUtil is given processingNextSetUp as its callback. A denial
 * shows a dialog that cannot be dismissed and leads to the system settings page, and the check
 * repeats in onResume when the user returns. processingNextSetUp stores a WebView-based user
 * agent, runs InitUtil, uploads crash logs left on disk and, for a logged-in user, re-checks
 * authentication. The screen listens on EventBus from onResume until onDestroy, and on
 * InitClientConfigEvent it has InitUtil update the advert.
 */
package com.minonix.iportal;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.event.InitClientConfigEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.xmpp.MessageProcessUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.PermissionsUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SignUtil;
import com.minonix.iportal.util.Urls;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends SudyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("jyang", "wel onCreate");
        //android 9.0显示刘海的处理：
        if (Build.VERSION.SDK_INT >= 28) {
            // LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES：允许页面延伸到刘海区
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Set before super.onCreate, so the window already allows drawing into the cutout area
            // when the base class sets up the status bar.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        super.onCreate(savedInstanceState);
        // an OPPO/HMS push click opens the app here: its extras (showType) go on to the push handling
        MessageProcessUtil.processMessage(this, getIntent());
        if (Urls.TargetType == 201) {
            //使用签名认证
            SignUtil.CheckSign(activity);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below API 23, permissions are granted at install time, so setup starts at once. From
            // API 23 on, setup is reached through this callback or the permission-result and
            // onResume paths below.
            PermissionsUtil.checkXPermissions(this, this::processingNextSetUp);////判断是否获得权限
        } else {
            processingNextSetUp();
        }

        // Sends a "welcome" analytics event with these three attributes each time this screen is
        // created.
        Map<String, Object> onEventObject = new HashMap<String, Object>();
        onEventObject.put("className", "WelcomeActivity");
        onEventObject.put("eventId", "welcome");
        onEventObject.put("value", "启动页");
        MobclickAgent.onEventObject(this, "welcome", onEventObject);

        Log.e("jyang","path:"+SettingManager.DIALOG_APK_PATH);
        String uuid=UUID.randomUUID().toString();
        Log.e("jyang","随机数:"+uuid);
    }

    /**
     * Set just before the settings page opens and cleared on the next onResume, so the permission
     * re-check runs once for each trip to settings.
     */
    private boolean isManualSetPermission = false; //判断是否之前手动设置权限

    /**
     * 权限管理的结果
     *
     * @param requestCode 请求码
     * @param permissions 请求的权限
     * @param grantResults 授权结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Does not call super, so the base class's onRequestPermissionResult hook is not invoked
        // for this screen, and other request codes are ignored. Permissions are re-read through
        // PermissionsUtil instead of grantResults: a non-empty list shows the settings dialog
        // again, and an empty one continues setup.
        if (PermissionsUtil.REQUEST_DANGEROUS_PERMISSIONS == requestCode) {//逐个权限判断
            PermissionsUtil.checkPermissionsIsAllGranted(this, list -> {
                if (list.size() > 0) {
                    showManualSetAlert();
                } else {
                    processingNextSetUp();
                }
            });
        }
    }
    //提示用户去设置界面手动允许权限
    private void showManualSetAlert() {
        WelcomeActivity context = this;
        // Not cancelable and has only a positive button, so the dialog can only be left by going
        // to the settings page.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setCancelable(false).setMessage(getString(R.string.app_name) + "需要请求读取手机状态、内存读写权限,请允许。").setPositiveButton("去允许", (dialog1, which) -> {
            Intent intent = new Intent();
            // From API 9 on, this opens the app-details settings page for this package; the older
            // branch targets the settings app's activity by class name and passes the package as
            // an extra.
            if (Build.VERSION.SDK_INT >= 9) {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            } else if (Build.VERSION.SDK_INT <= 8) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings", "com.android.setting.InstalledAppDetails");
                intent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
            }
            // Set before startActivity so that the onResume that follows the return from settings
            // re-checks permissions.
            isManualSetPermission = true;
            context.startActivity(intent);
        });
        dialog.create().show();
    }

    /**
     * Can be reached from the onCreate callback, onRequestPermissionsResult and onResume, so the
     * steps below may run more than once while this screen exists.
     */
    private void processingNextSetUp() {
        // WebView must be created and used on the main thread, so the user-agent lookup is posted
        // there even when setup is called from a permission callback.
        AsyncUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                WebView mWebView = new WebView(SeuMobileUtil.getContext());
                //屏蔽这几个接口，防止 Android 4.2 以下系统的任意远程代码执行漏洞
                mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
                mWebView.removeJavascriptInterface("accessibility");
                mWebView.removeJavascriptInterface("accessibilityTraversal");
                //get useragent
                WebSettings webSettings = mWebView.getSettings();
                mWebView.getSettings().setSavePassword(false);
                String orignUserAgent = webSettings.getUserAgentString();
                // The stored user agent is the system WebView default followed by " iPortal/37";
                // it is saved persistently under the key "user-agent".
                String ua = orignUserAgent + " iPortal/37";

                PreferenceUtil.getInstance(SeuMobileUtil.getContext()).savePersistSys("user-agent", ua);
            }
        });
        InitUtil initUtil = new InitUtil(this);
        initUtil.init();

        MyInitTask myInitTask = new MyInitTask();
        myInitTask.execute();

        saveErrorLogs();//提交程序上次的异常日志
        // With no current user, the authentication check and push registration are both skipped;
        // checkAuth is passed null for its argument.
        if (SeuMobileUtil.getCurrentUser() != null) {
            LoginService.getInstance().checkAuth(null);
            SeuMobileUtil.regApns();
        }
        // The isNeedGetNet cache flag is reset to false every time setup runs.
        PreferenceUtil.getInstance(activity).saveCacheSys(SeuMobileUtil.isNeedGetNet, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("jyang", "wel onResume");
        //注册event bus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        //从设置界面回来后重新检查权限
        if (isManualSetPermission) {
            isManualSetPermission = false;

            PermissionsUtil.checkPermissionsIsAllGranted(this, list -> {
                if (list.size() > 0) {
                    showManualSetAlert();
                }else {
                    processingNextSetUp();
                }
            });

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("jyang", "wel onStart");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("jyang", "wel onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("jyang", "wel onDestroy");

        //注销event bus
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("jyang", "wel onStop");
    }

    /**
     * 提交用户上线统计
     */
    private void saveUserMobileStatistic() {
        RequestParams params = new RequestParams();
        String url = Urls.Save_Vistit_Statistic_URL;
        long userBeanId = SeuMobileUtil.getCurrentUserId();
        String userSerialNoMd5 = SeuMobileUtil.getUserSerialNoMd5(getApplicationContext());

        String screenSize = SeuMobileUtil.getScreenSize(getApplicationContext());

        String netType = "";
        ConnectivityManager conMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netinfo = conMan.getActiveNetworkInfo();
        if (netinfo != null) {
            netType = netinfo.getTypeName();
        }

        params.put("userId", userBeanId);
        params.put("mobileId", userSerialNoMd5);
        params.put("netType", netType);
        params.put("appId", 0);
        params.put("mobileType", "android");
        params.put("screenSize", screenSize);
        params.put("clientVersion", "2.0.8");
        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    private void saveErrorLogs() {
        File crashFile = new File(FileUtil.PERSONAL_PATH + "/crash/");
        // listFiles returns null when the directory is missing or unreadable, and then nothing is
        // sent. Otherwise every file's contents are joined in listing order and sent as one
        // "remark" parameter.
        File[] crashFiles = crashFile.listFiles();
        String totalString = "";
        if (crashFiles != null && crashFiles.length != 0) {
            for (File file : crashFiles) {
                String s = FileUtil.read(file);
                totalString += s;
            }
            Log.e("June", "saveErrorLogs: totalString-->" + totalString);
            //下面开始提交到服务器
            RequestParams params = new RequestParams();
            String url = Urls.SaveErrorLog_URL;
            params.put("remark", totalString);
            SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (response != null) {
                        try {
                            // Crash files are deleted only when the server answers result "1", and
                            // the directory is listed again at that point. Any other result logs
                            // the server's reason and keeps the files for the next launch's
                            // upload.
                            if (response.getString("result").equals("1")) {
                                //如果日志提交的服务器成功了，那么就开始删除手机上的日志信息。
                                for (File file : new File(FileUtil.PERSONAL_PATH + "/crash/").listFiles()) {
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                            } else {
                                SeuLogUtil.error("TAG", response.getString("reason"));
                            }
                        } catch (JSONException e) {
                            // A response without "result", or a failure without "reason", ends
                            // here; the crash files stay on disk.
                            SeuLogUtil.error(e);
                        }
                    }
                    super.onSuccess(statusCode, headers, response);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });
        }
    }

    //事件接收：under main thread.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(InitClientConfigEvent event) {
        boolean enter_App_Tag = PreferenceUtil.getInstance(activity).queryPersistSysBoolean("Enter_App_Tag");
        boolean enter_Bottom_Tag = PreferenceUtil.getInstance(activity).queryPersistSysBoolean(InitUtil.enter_bottom_tag);
        // When Urls.HasInitBar is 1 the advert update always runs; otherwise it runs only if
        // Enter_App_Tag is stored true. enter_Bottom_Tag is read only for the log line.
        if (Urls.HasInitBar == 1) {
            Log.e("jyang", "初始化的回调：Enter_Bottom_Tag" + enter_Bottom_Tag + "Enter_App_Tag:" + enter_App_Tag);
            InitUtil initUtil = new InitUtil(activity);
            initUtil.upgradeAdvert();
        } else if (enter_App_Tag) {
            InitUtil initUtil = new InitUtil(activity);
            initUtil.upgradeAdvert();
        }
    }



    private class MyInitTask extends AsyncTask<Object, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(Object... params) {
            return "";
        }
    }
}
