/*
 * Sets up app-wide services each time a process of the app starts. Crash handling, analytics,
 * sharing, pull-to-refresh defaults, skinning and text-to-speech are set up in every process,
 * while push, chat and the local HTTP service start only in the main process. An activity
 * lifecycle callback counts started activities in the static mFinalCount. The chat connection
 * starts when the first activity becomes visible and disconnects when the last one stops.
 * loadUserConfig builds the per-role profile editing rules as one single-quoted JSON-like string
 * and saves it persistently.
 */
package com.minonix.iportal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.multidex.MultiDexApplication;

import cn.jiguang.share.android.api.JShareInterface;

import com.baidu.tts.auth.AuthInfo;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.TtsMode;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.httpserver.HttpService;
import com.minonix.iportal.service.pushcmd.RegisterPushCmd;
import com.minonix.iportal.service.xmpp.MNotification;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.BadgeUtil;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.CrashHandler;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.XRefresHeaderhView;

import skin.support.SkinCompatManager;
import skin.support.app.SkinAppCompatViewInflater;
import skin.support.design.app.SkinMaterialViewInflater;

public class SeuMobileApplication extends MultiDexApplication {


    /**
     * Read by the header creator each time a refresh layout is built, so a new value only affects
     * layouts created afterwards.
     */
    public float smartRefreshHeaderMaxDragRate = 1.6f;

    public static final String CHANNEL_ID_STRING = "service_01";
    //是否显示全部应用编辑
    public static boolean indexAppEdit = false;
    //是否清理微应用
    public static boolean cleanMircroApp = false;
    /**
     * Shared by the whole process once initialTts has run; it stays null until then.
     */
    public static SpeechSynthesizer mSpeechSynthesizer;

    /**
     * Mode passed to initTts, which is a separate setting from the MIX mode used only for the
     * authorization check.
     */
    protected TtsMode ttsMode = TtsMode.ONLINE;
    //是否显示新闻栏目编辑
    public static boolean newsColumnEdit = false;
    /**
     * Number of activities that are started but not yet stopped; 0 means nothing of the app is in
     * the foreground.
     */
    public static int mFinalCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        //多进程webview
        initWebViewDataDirectory();
        MNotification.getInstance().createNotificationCategory(this);
        // Stored early so that later helpers in this method, such as getProcessName and the cookie
        // manager, can reach the application context.
        SeuMobileUtil.setContext(getApplicationContext());
        CrashHandler crashHandler = CrashHandler.getInstance();
        // 注册crashHandler
        crashHandler.init(getApplicationContext());
        //Umeng 三方应用统计
        SeuMobileUtil.initUMengSDK(this);
        JShareInterface.setDebugMode(true);
        JShareInterface.init(this);
        // The header creator runs for every new SmartRefreshLayout, so each list gets the custom
        // header with the current drag-rate settings.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator((context, layout) -> {
            layout.setHeaderMaxDragRate(smartRefreshHeaderMaxDragRate);
            layout.setDragRate(1.0f);
            return new XRefresHeaderhView(context);
        });
        SmartRefreshLayout.setDefaultRefreshFooterCreator((context, layout) -> {
            layout.setFooterHeight(50);
            return new ClassicsFooter(context);
        });
        String processName = SeuMobileUtil.getProcessName();
        // Secondary processes are named "package:suffix", so a name such as "com.x" is the main
        // process, while "com.x:push" has a colon and skips init.
        if (null != processName && processName.indexOf(":") == -1) { // main process
            init(this);
        }
        // Unlike the call inside init, this line runs in every process, including ones whose name
        // contains a colon.
        PreferenceUtil.setMainProccess(true);
        /*************支持换肤插件 ******************************/
        SkinCompatManager.withoutActivity(this)
                // 基础控件换肤初始化
                .addInflater(new SkinAppCompatViewInflater())
                // material design 控件支持
                .addInflater(new SkinMaterialViewInflater())
                // 是否开启状态栏skin
                .setSkinStatusBarColorEnable(true)
                // 是否开启windowBackground皮肤化
                .setSkinWindowBackgroundEnable(true)
                // 加载上次选中皮肤
                .loadSkin();
        //call init Tts
        initialTts();
        // The count relies on the new activity's onStart running before the old activity's onStop.
        // For example, A starts (1, chat starts), A opens B (B starts, 2; A stops, 1), then Home
        // is pressed (B stops, 0, chat disconnects).
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(final Activity activity) {
                mFinalCount++;
                Log.i("jyang", "xmppService mFinalCount：" + mFinalCount);
                // Only the change from 0 to 1 starts the connection, so moving between activities
                // does not restart it.
                if (mFinalCount == 1) {
                    Log.i("jyang", " xmpp PersistentService 启动开始1");
                    XMPPManager.getInstance().start();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mFinalCount--;
                Log.i("onActivityStopped", "" + mFinalCount);
                // Reaching 0 means the app has gone to the background; a logged-out user has no
                // connection to drop.
                if (mFinalCount == 0) {
                    //说明从前台回到了后台
                    if (SeuMobileUtil.getCurrentUser() != null) {
                        //如果当前已经登录 则断开连接
                        XMPPManager.getInstance().disconnect();
                        if (Urls.AppBadge == 1) {
                            // The badge is set to the local conversation count, cast to int, just
                            // as the app leaves the foreground.
                            BadgeUtil.setBadge(activity, (int) ChatOperationUtil.localQueryConvCount(getApplicationContext()));
                        }
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * On API 28+ two processes cannot share one WebView data directory. Each non-main process
     * therefore gets its own suffix, which is its process name, while the main process keeps the
     * default directory.
     */
    private void initWebViewDataDirectory() {
        // 9.0及以上版本多进程使用WebView之前须调用WebView.setDataDirectorySuffix()方法
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName();
            String packageName = getPackageName();
            if (!packageName.equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    /**
     * 初始化信息，推送服务，聊天
     */
    public static void init(Context context) {
        // Push commands and chat are set up first. Stale expired and session cookies and stored
        // auth are then cleared, so a fresh main process starts without the previous session.
        PreferenceUtil.setMainProccess(true);
        RegisterPushCmd.init();
        XMPPManager.getInstance().init(context);
        SeuMobileUtil.getCookieManager().removeExpiredCookie();
        SeuMobileUtil.getCookieManager().removeSessionCookie();
        LoginService.getInstance().clearAuth();
        SeuMobileUtil.toRegisterPush(context);
        if (Build.VERSION.SDK_INT >= 26) {
            //如果当前android版本是8.0以上版本
            Log.i("jyang", "HttpService 启动开始1");
            // From API 26 a background app may not call startService, so the foreground variant is
            // used; the platform then expects HttpService to call startForeground shortly after.
            context.startForegroundService(new Intent(context, HttpService.class));
        } else {
            //如果当前android版本不是8.0以上版本
            context.startService(new Intent(context, HttpService.class));
        }
        Urls.init();
    }

    @Override
    public void onTerminate() {
        // The cookies are cleared and chat is disconnected again here, mirroring the clean-up done
        // in init.
        super.onTerminate();
        SeuMobileUtil.getCookieManager().removeExpiredCookie();
        SeuMobileUtil.getCookieManager().removeSessionCookie();
        XMPPManager.getInstance().disconnect();
        // 退出时释放掉引擎
        mSpeechSynthesizer.release();
    }

    // 百度语音合成
    private void initialTts() {
        Log.i("jyang", "百度初始化语音合成");
        // 获取一个SpeechSynthesizer实例
        mSpeechSynthesizer = SpeechSynthesizer.getInstance();
        // 设置上下文Context
        mSpeechSynthesizer.setContext(this);

        //引擎ID 设置
        try {
            // The app id, API key and secret key come from manifest meta-data. Any exception while
            // reading them, including one from a missing entry, is printed and setup goes on
            // without setting the ids.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null) {
                String appId = appInfo.metaData.get("com.baidu.speech.APP_ID").toString();
                String apiKey = appInfo.metaData.get("com.baidu.speech.API_KEY").toString();
                String secretKey = appInfo.metaData.get("com.baidu.speech.SECRET_KEY").toString();
                mSpeechSynthesizer.setAppId(appId);
                mSpeechSynthesizer.setApiKey(apiKey, secretKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 发音人（在线引擎），可用参数为0,1,2,3。。。（服务器端会动态增加，各值含义参考文档，以文档说明为准。0--普通女声，1--普通男声，2--特别男声，3--情感男声。。。）
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, "4");
        // 设置Mix模式的合成策略
        mSpeechSynthesizer.setParam(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_DEFAULT);
        // 授权检测接口(只是通过AuthInfo进行检验授权是否成功。)
        // 可以使用 TtsMode.MIX 进行混合模式的认证、
        AuthInfo authInfo = mSpeechSynthesizer.auth(TtsMode.MIX);

        if (authInfo.isSuccess()) {
            Log.e("June", "语音注册成功.");
        } else {
            // On failure, only the error detail is logged.
            String errorMsg = authInfo.getTtsError().getDetailMessage();
            Log.e("June", "语音注册失败: " + errorMsg);
        }
        // 初始化tts
        mSpeechSynthesizer.initTts(ttsMode);
    }

    /** 用户个人配置 */
    public static void loadUserConfig(Context context) {
        // Both tip strings stay empty unless IndexCardType is 0, so the tips in the built config
        // are blank for any other value.
        String emialMessage = "";
        //教师
        String phoneMessage1 = "";
        if (Urls.IndexCardType == 0) {
            phoneMessage1 = "请进入portal.campus.example->个人详细信息维护->工号->非常用信息页面中修改。联系方式默认设为了部门内公开，希望您修改为正确值并设置为全部公开（对校内教职工），有利于校内工作联系，学校也可通过短信、微信、邮件、校园移动APP等通道向您发待办提醒消息及各部门通知。";
            emialMessage = "请进入portal.campus.example->基本信息维护中修改。";
        }
        // Starts as "1" and becomes "0" when IndexCardType is 0 or NanWaiTeacher is 1. For
        // example, with IndexCardType 1 and NanWaiTeacher 0 it stays "1", so phone and email
        // entries become editable.
        String teacherCanEdit = "1";
        if (Urls.IndexCardType == 0) {
            teacherCanEdit = "0";
        }
        if (Urls.NanWaiTeacher == 1) {
            teacherCanEdit = "0";
        }
        String teacherConfig = "{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'},{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'},{'propertyName': 'Gender','canEdit': '1','tip':'" + phoneMessage1 + "','canUpdateShare': '1'},{'propertyName': 'mobilePhone','canEdit': '" + teacherCanEdit + "','tip':'" + phoneMessage1 + "','canUpdateShare': '1'},";
        if (Urls.NanWaiTeacher == 1) {
            // When NanWaiTeacher is 1, ContactTel stays editable even though teacherCanEdit is
            // forced to "0".
            teacherConfig = teacherConfig + "{'propertyName': 'ContactTel','canEdit': '1','tip':'" + phoneMessage1 + "','canUpdateShare': '1'},";
        } else {
            teacherConfig = teacherConfig + "{'propertyName': 'ContactTel','canEdit': '" + teacherCanEdit + "','tip':'" + phoneMessage1 + "','canUpdateShare': '1'},";
        }
        teacherConfig = teacherConfig + "{'propertyName': 'Field4','canEdit': '1','tip':'','canUpdateShare': '1'},"
                + "{'propertyName':\t'selfIntro','canEdit': '1','tip':'','canUpdateShare': '1'},"
                + "{'propertyName':\t'Email','canEdit': '" + teacherCanEdit + "','tip':'" + phoneMessage1 + "','canUpdateShare': '1'}";
        //学生
        String studentConfig = "{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'},{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'},{'propertyName': 'Gender','canEdit': '1','tip':'" + emialMessage + "','canUpdateShare': '1'},{'propertyName': 'mobilePhone','canEdit': '" + teacherCanEdit + "','tip':'" + emialMessage + "','canUpdateShare': '1'},";
        // The two checks are independent. IndexCardType 0 adds only dormitory, 1 adds only
        // dormitoryTel, and any other value adds both.
        if (Urls.IndexCardType == 0) {
            studentConfig += "";
        } else {
            studentConfig += "{'propertyName': 'dormitoryTel','canEdit': '1','tip':'','canUpdateShare': '1'},";
        }
        if (Urls.IndexCardType == 1) {
            studentConfig += "";
        } else {
            studentConfig += "{'propertyName': 'dormitory','canEdit': '0','tip':'" + emialMessage + "','canUpdateShare': '1'},";
        }

        // The email entry for students is always read-only, whatever the value of teacherCanEdit.
        studentConfig += "{'propertyName': 'selfIntro','canEdit': '1','tip':'','canUpdateShare': '1'},"
                + "{'propertyName':\t'Email','canEdit': '0','tip':'" + "邮箱值不给修改" + "','canUpdateShare': '1'}";

        //研究生
        String graduateConfig = "{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'},{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'},{'propertyName': 'Gender','canEdit': '0','tip':'" + emialMessage + "','canUpdateShare': '1'},{'propertyName': 'mobilePhone','canEdit': '" + teacherCanEdit + "','tip':'" + emialMessage + "','canUpdateShare': '1'},";
        if (Urls.IndexCardType == 0) {
            graduateConfig += "";
        } else {
            graduateConfig += "{'propertyName': 'dormitoryTel','canEdit': '1','tip':'','canUpdateShare': '1'},";
        }
        if (Urls.IndexCardType == 1) {
            graduateConfig += "";
        } else {
            graduateConfig += "{'propertyName': 'dormitory','canEdit': '0','tip':'" + emialMessage + "','canUpdateShare': '1'},";
        }
        graduateConfig += "{'propertyName': 'selfIntro','canEdit': '1','tip':'','canUpdateShare': '1'},"
                + "{'propertyName':\t'Email','canEdit': '" + teacherCanEdit + "','tip':'" + emialMessage + "','canUpdateShare': '1'}";

        //家长
        String parentConfig = "{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'},{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'},{'propertyName': 'mobilePhone','canEdit': '" + teacherCanEdit + "','tip':'" + emialMessage + "','canUpdateShare': '0'},{'propertyName': 'ContactTel','canEdit': '" + teacherCanEdit + "','tip':'" + phoneMessage1 + "','canUpdateShare': '0'},{'propertyName': 'Email','canEdit': '" + teacherCanEdit + "','tip':'" + emialMessage + "','canUpdateShare': '0'}";
        //其它人员
        String otherConfig = "{'propertyName': 'loginName','canEdit': '0','tip':'','canUpdateShare': '0'},{'propertyName': 'userName','canEdit': '0','tip':'','canUpdateShare': '0'},{'propertyName': 'Gender','canEdit': '1','tip':'" + emialMessage + "','canUpdateShare': '1'},{'propertyName': 'mobilePhone','canEdit': '" + teacherCanEdit + "','tip':'" + emialMessage + "','canUpdateShare': '1'},"
                + "{'propertyName':\t'selfIntro','canEdit': '1','tip':'','canUpdateShare': '1'},{'propertyName':\t'Email','canEdit': '" + teacherCanEdit + "','tip':'" + emialMessage + "','canUpdateShare': '1'}";
        // The five role lists are joined under the keys teacher, student, graduate, parents and
        // other; the quotes are single quotes, not strict JSON.
        String systemConfig = "{'teacher': [" + teacherConfig + "],'student': [" + studentConfig + "], 'graduate': [" + graduateConfig + "], 'parents': [" + parentConfig + "], 'other': [" + otherConfig + "]}";
        // Saved through savePersistSys under the key "systemConfig", replacing the value written
        // by any earlier call.
        PreferenceUtil.getInstance(context).savePersistSys("systemConfig", systemConfig);
    }
}
