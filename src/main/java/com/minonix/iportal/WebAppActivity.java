/*
 * Hosts a web page or an installed app inside a SeuWebView and gives it one of two toolbar styles,
 * chosen by CloseBar. onCreate takes the app from a serialized CacheApp or MicroApp extra, or else
 * takes a URL and title from plain extras. Apps pass optional permission checks and are then
 * handed to AppCollectUtil, while a plain URL is loaded at once. Page settings live in public
 * static fields that every instance shares, and initViews, loadToolbar and setStatusColor read
 * them when an InitHtmlViewEvent with "1" arrives over EventBus. Back and right-button presses
 * first dispatch a JavaScript event to the page and fall back to native history navigation only
 * when the page does not cancel it. Image data from the web view opens a save dialog, and debug
 * mode adds a draggable overlay button that shows the current URL.
 */
package com.minonix.iportal;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.customized.IntegralObtainUtil;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.event.DeleteComponentEvent;
import com.minonix.iportal.event.HtmlTitleEvent;
import com.minonix.iportal.event.InitHtmlViewEvent;
import com.minonix.iportal.event.WebloadCompleteEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.js.JSAddress;
import com.minonix.iportal.skin.StatusBarUtil;
import com.minonix.iportal.util.AndroidBottomVirtualNav;
import com.minonix.iportal.util.AndroidBug5497Workaround;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.AppOpenListener;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.PermissionsUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.CustomDialog;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuWebView;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppActivity extends SudyActivity {
    /**
     * Toolbar style switch: 1 shows mWebToolBar, with a centred full title and back and close
     * icons, and any other value shows mToolbar. onCreate overwrites it from the "closeBar" extra
     * (default 0) when no CacheApp is passed, and initViews overwrites it again from the app.
     */
    private int CloseBar = 1;
    /**
     * Script for Back: it creates an "iPortalBack" HTMLEvents event, dispatches it on window and
     * returns the string "true" only if a page listener set event.cancelBehavior. Any exception
     * from the listeners is swallowed, so the result is then "false". Callers treat "true" as "the
     * page handled it".
     */
    static String BACK_EVENT_JS = "(function(){var event = document.createEvent('HTMLEvents');event.initEvent(\"iPortalBack\", false, false); event.cancelBehavior = false;try{window.dispatchEvent(event);}catch(e){} return event.cancelBehavior? \"true\":\"false\";})()";
    /**
     * Same pattern as the back script, but with the event names "iPortalRight" and, on the next
     * line, "iPortalClose".
     */
    private static String RIGHT_EVENT_JS = "(function(){var event = document.createEvent('HTMLEvents');event.initEvent(\"iPortalRight\", false, false); event.cancelBehavior = false;try{window.dispatchEvent(event);}catch(e){} return event.cancelBehavior? \"true\":\"false\";})()";
    private static String CLOSE_EVENT_JS = "(function(){var event = document.createEvent('HTMLEvents');event.initEvent(\"iPortalClose\", false, false); event.cancelBehavior = false;try{window.dispatchEvent(event);}catch(e){} return event.cancelBehavior? \"true\":\"false\";})()";
    protected SeuWebView webView;
    protected String title;
    /**
     * These public static strings serve both as intent keys and as per-page settings. For example,
     * AppUrl starts as "url" and onCreate replaces it with the URL itself. Because they are
     * static, every value persists across activity instances until it is reassigned.
     */
    public static String OpenWindowTitle = "title";
    public static String AppUrl = "url";
    public static String AppName = "appName";
    /**
     * Title, RightButtonType, NavBarColor, APP_ID and Orientation start null and are read later by
     * initViews, loadToolbar, setStatusColor and onResume.
     */
    public static String Title;
    public static String RightButtonType;
    public static String NavBarColor;
    public static String APP_ID;//保存url的appid
    public static String AppDisplayBar = "appDisplayBar";
    public static String HideStatusBar = "hideStatusBar";
    public static String Orientation;
    /**
     * Any broadcast with this action reaches closeAll, which finishes the activity, so one
     * broadcast closes every open instance that has registered.
     */
    public static String CLOSE_ACTIVITY = WebAppActivity.class.getName() + "_close";
    private Toolbar mToolbar;
    private Toolbar mWebToolBar;//网页样式toolBar
    private ImageView rightBtn;
    private ImageView backIv;
    private ImageView mWebBackIv;
    private ImageView mWebCloseIv;
    private TextView mWebTitleTv;
    private LinearLayout backLinear;
    private LinearLayout rightBaseLayout;
    private TextView centerTextView;
    private ProgressBar progressBar;
    TextView closeTv;
    private TextView right_actionbar_text_base;
    private GifMovieView emptyView;
    private LinearLayout emptyLayout;
    /**
     * Lazily filled in getDataFromNet through getHelper, and used only to look up a cached test
     * app by id.
     */
    private com.j256.ormlite.dao.Dao<CacheApp, Long> cAppDao = null;
    private DBHelper dbHelper = null;
    private MicroApp microApp;
    public static String HideCloseButton = "hideCloseButton";
    public static String HideBackButton = "hideBackButton";
    private CacheApp cacheApp;
    /**
     * Parsed from the "id" key of the app's test-version JSON. It is sent as the request parameter
     * and then used as the DAO primary key.
     */
    private long id;
    private CacheApp mTestApp;
    /**
     * Set when closeAll is registered, so that onDestroy unregisters it at most once.
     */
    private boolean mReceiverTag = false;
    Dialog dialog;
    TextView urlTv;
    /**
     * Makes backListener schedule the reveal of the close text only on the first back press.
     */
    boolean hasShow = false;
    /**
     * Request code for the overlay-permission settings screen. initViews passes the literal 100,
     * which matches this value in onActivityResult.
     */
    private final int CREATE_FLOATING_WINDOW_CODE = 100;//创建悬浮窗序号
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams wmParams;
    private Button debugBtn;
    /**
     * Screen width and height in pixels, captured in createFloatView and used by the drag
     * arithmetic in mTouchListener.
     */
    private int widthPixels;
    private int heightPixels;
    private CustomDialog mCustomDialog;
    ArrayAdapter<String> adapter;
    /**
     * Written by the web-view callback's worker thread and read by SaveImage when it downloads the
     * image.
     */
    String mImageUrl;
    /**
     * Created with the no-argument constructor, so it runs on the thread that builds the activity.
     * Message 0 is sent once the callback data is parsed. The QR option is appended after "保存图片",
     * which puts it at position 1, the position showDialog's click switch opens with a browser.
     */
    Handler handler = new Handler() {//拿到二维码识别的信息
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                if (ImageUtil.isQR) {//如果需要进行二维码识别
                    adapter.add("识别二维码");
                }
                adapter.notifyDataSetChanged();


            }


        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_app);
        Intent intent = getIntent();
        // Both extras are serializable app records. When "app" is absent, the URL comes from the
        // AppUrl key with AppName as title, or failing that from "urls" with "title".
        cacheApp = (CacheApp) intent.getSerializableExtra("app");
        microApp = (MicroApp) intent.getSerializableExtra("microapp");
        if (cacheApp == null) {
            if (intent.getStringExtra(AppUrl) != null && intent.getStringExtra(AppUrl).length() > 0) {
                AppUrl = intent.getStringExtra(AppUrl);
                Title = intent.getStringExtra(AppName);
            } else {
                Title = intent.getStringExtra("title");
                AppUrl = intent.getStringExtra("urls");

            }
            // The closeBar extra is read only in this no-CacheApp branch; app launches get
            // CloseBar from initViews instead.
            CloseBar = intent.getIntExtra("closeBar", 0);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("className", "WebAppActivity");
        map.put("eventId", "webActivity");
        map.put("value", "URL应用打开");
        // The analytics title is the AppName extra when Title is non-null, and an empty string
        // otherwise.
        map.put("title", Title != null ? intent.getStringExtra(AppName) : "");
        MobclickAgent.onEventObject(WebAppActivity.this, "webActivity", map);
        AndroidBottomVirtualNav.assistActivity(findViewById(android.R.id.content), this);//是否显示底层虚拟按键解决方案
        AndroidBug5497Workaround.assistActivity(this);//解决键盘顶起解决方案

        mWebBackIv = (ImageView) findViewById(R.id.back_iv);
        mWebToolBar = (Toolbar) findViewById(R.id.web_toolbar);
        mWebTitleTv = (TextView) findViewById(R.id.web_title_tv);
        mWebCloseIv = (ImageView) findViewById(R.id.close_iv);

        mToolbar = (Toolbar) findViewById(R.id.html_toolbar);
        emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
        emptyView = (GifMovieView) findViewById(R.id.empty_gif_view);
        // The loading GIF stays visible until a WebloadCompleteEvent hides emptyLayout.
        emptyView.setMovieResource(R.drawable.loading);
        emptyLayout.setVisibility(View.VISIBLE);
        centerTextView = (TextView) findViewById(R.id.html_title);
        webView = (SeuWebView) findViewById(R.id.app_html_webview);
        progressBar = (ProgressBar) findViewById(R.id.webview_progressbar);
        backIv = (ImageView) findViewById(R.id.back);
        backLinear = (LinearLayout) findViewById(R.id.back_linear);
        closeTv = (TextView) findViewById(R.id.close_btn);
        rightBtn = (ImageView) findViewById(R.id.right_btn);
        rightBaseLayout = (LinearLayout) findViewById(R.id.right_actionbar_base);
        right_actionbar_text_base = (TextView) findViewById(R.id.right_actionbar_text_base);
        rightBaseLayout.setOnClickListener(rightListener);
        IntentFilter filter = new IntentFilter(CLOSE_ACTIVITY);
        // The flag is set together with the registration so that onDestroy knows to unregister.
        mReceiverTag = true;
        registerReceiver(closeAll, filter);
        mWebBackIv.setOnClickListener(mWebBackClickListener);
        mWebCloseIv.setOnClickListener(closeListener);

        //加javascript调用回调
        webView.setmCallBack((data) -> {
            new Thread() {
                @Override
                public void run() {
                    try {
                        mImageUrl = data.split("===iportal_js===")[0];//图片地址
                        String remark = data.split("===iportal_js===")[1];//图片二维码信息
                        remark = remark.replace("\"", "");
                        ImageUtil.isQR = false;
                        if (NumberUtils.isNumber(remark)) {//简单判断是否含二维码
                            ImageUtil.isQR = true;
                        }
                        handler.sendEmptyMessage(0);
                    } catch (Exception e) {
                        SeuLogUtil.error(e);
                    }
                }
            }.start();
            // The dialog opens right away without waiting for the worker thread; the QR option is
            // added later when the handler receives message 0.
            showDialog();
        });
        // The isRegistered guard is needed because onStart also registers, and EventBus throws if
        // the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Only the first matching permission token is checked, with location taking precedence
        // over camera. The app opens from the permission callback, or from
        // onRequestPermissionsResult when the system dialog returns.
        if (cacheApp != null || microApp != null) {
            if (microApp != null) {
                AppCollectUtil.isOpening = false;
                if (microApp.getJsPermission().contains("iapp.perm.Access_Location")) {
                    PermissionsUtil.checkLocationPermissions(activity, () -> {
                        openMicroApp();
                    });
                } else if (microApp.getJsPermission().contains("iapp.perm.Take_ Photo")) {
                    PermissionsUtil.checkCarmPermissions(activity, () -> {
                        openMicroApp();
                    });
                } else {
                    openMicroApp();
                }
            } else {
                AppCollectUtil.isOpening = false;
                if (cacheApp.getJsPermission().contains("iapp.perm.Access_Location")) {
                    PermissionsUtil.checkLocationPermissions(activity, () -> {
                        openCollectApp();
                    });
                } else if (cacheApp.getJsPermission().contains("iapp.perm.Take_ Photo")) {
                    PermissionsUtil.checkCarmPermissions(activity, () -> {
                        openCollectApp();
                    });
                } else {
                    openCollectApp();
                }
            }
        } else {
            // Plain URL mode: the toolbar is set up from the static fields and the page loads
            // immediately. initViews runs only if an InitHtmlViewEvent arrives later.
            loadToolbar();
            webView.loadUrl(AppUrl);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is inspected. A denial just shows a toast, and the app is
        // still opened below.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            toast("权限申请失败,请手动允许后重试");
        }
        // When both records are present, cacheApp takes precedence here, the reverse of onCreate's
        // order.
        if (cacheApp != null) {
            openCollectApp();
        } else if (microApp != null) {
            openMicroApp();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop unregisters, so events are received between onStart and onStop, plus those
        // arriving after registration in onCreate.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }


    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        // "sensor" leaves the orientation untouched, "landscape" forces landscape, and anything
        // else, including null, forces portrait. The current value is compared first so that no
        // redundant orientation request is made.
        if ("sensor".equals(Orientation)) {

        } else if ("landscape".equals(Orientation)) {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WebloadCompleteEvent event) {
        // Two subscribers exist for WebloadCompleteEvent, and both run for each event; hiding an
        // already hidden layout has no further effect.
        emptyLayout.setVisibility(View.GONE);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(HtmlTitleEvent event) {
        if (event.htmlTitle != null) {
            setTitle(event.htmlTitle);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReciveInitHtmlViewEvent(InitHtmlViewEvent event) {
        // The subscriber already runs on the main thread, where runOnUiThread executes initViews
        // immediately. Any other initView value is ignored.
        if (event.initView.equals("1")) {
            runOnUiThread(() -> initViews());

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReciveWebloadCompleteEvent(WebloadCompleteEvent event) {
        emptyLayout.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReciveHtmlTitleEvent(HtmlTitleEvent event) {
        if (event.htmlTitle != null) {
            setTitle(event.htmlTitle);
        }
    }

    /**
     * String arguments resolve to this private overload rather than
     * Activity.setTitle(CharSequence). A title of length 0 or 1 leaves centerTextView unchanged,
     * and "ABCDEFGHIJ" becomes "ABCDEFGH...". The web-style title always gets the full,
     * untruncated value.
     */
    private void setTitle(String title) {
        if (title != null && title.length() > 1) {
            String shortTitle = title;
            if (title.length() > 8) {//如果标题长度大于8，则截取8位后加上“...”
                shortTitle = title.substring(0, 8) + "...";
            }
            centerTextView.setText(shortTitle);
        }
        if (CloseBar == 1) {//如果顶部样式为网页类型，将标题设置为中间
            mWebTitleTv.setText(title);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The overlay button lives in a separate window, so it is removed here. The attachment
        // check keeps removal from running on a button that is already detached, and nothing
        // re-adds the button on resume.
        if (null != mWindowManager && null != debugBtn && debugBtn.isAttachedToWindow()) {
            mWindowManager.removeView(debugBtn);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mReceiverTag) {
            mReceiverTag = false;
            unregisterReceiver(closeAll);
        }
        if (null != mWindowManager && null != debugBtn && debugBtn.isAttachedToWindow()) {
            mWindowManager.removeView(debugBtn);
        }
        // The web view is destroyed last, after the receiver and overlay button are released.
        if (webView != null) {
            webView.destroy();
        }
    }

    private void initViews() {

        // Micro apps always use the web-style toolbar; other launches take the style stored on
        // cacheApp.
        if (microApp != null) {//如果是微应用
            CloseBar = 1;
        } else {
            CloseBar = cacheApp.getCloseBar();
        }
        // When the "HasIntegral" preference is "1", an integral reward with action code 3 is
        // requested for the app's id.
        if (PreferenceUtil.getInstance(WebAppActivity.this).queryPersistSysString("HasIntegral").equals("1")) {
            if (cacheApp != null) {
                IntegralObtainUtil.obtainIntegral(this, 3, cacheApp.getAppId());
            } else if (microApp != null) {
                IntegralObtainUtil.obtainIntegral(this, 3, microApp.getAppId());
            }
        }
        // Debug mode needs overlay permission on API 23 and above. Without it, the settings screen
        // opens, and onActivityResult creates the button once the user returns with the permission
        // granted.
        if (PreferenceUtil.getInstance(WebAppActivity.this).queryPersistSysBoolean("CLIENT_IN_DEBUG_MODEL")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(getApplicationContext())) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 100);
                } else {
                    createFloatView();
                }
            } else {
                createFloatView();
            }
        }
        // A null or empty orientation is normalised to "portrait", which onResume then enforces.
        if (Orientation == null) {
            Orientation = "portrait";
        }else if (Orientation.equals("")){
            Orientation = "portrait";
        }
        if (Title == null) {
            Title = AppName;
        }
        // Full screen is used only when both flags are "1". On API 28 and above, content also
        // extends into the short-edge display cutout.
        if (HideStatusBar.equals("1") && AppDisplayBar.equals("1")) {//如果隐藏状态栏并且不显示顶部bar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            }
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (AppDisplayBar.equals("1")) {//不显示顶部bar
            mToolbar.setVisibility(android.view.View.GONE);
            mWebToolBar.setVisibility(android.view.View.GONE);
            setStatusColor();
        } else {//显示bar

            loadToolbar();
            setStatusColor();
        }

        // The title view handed over matches the toolbar style chosen above, so page titles land
        // in the visible bar.
        webView.setProgressBar(progressBar);
        if (CloseBar == 1) {
            webView.setTitleView(mWebTitleTv);
        } else {
            webView.setTitleView(centerTextView);
        }
        webView.setDefaultTitle(Title);
        if (AppUrl != null) {
            // With an APP_ID, the URL is loaded together with the string form of JSAddress("a",
            // APP_ID) as a second argument.
            if (APP_ID == null) {//如果没有APP_ID 直接加载url
                webView.loadUrl(AppUrl);
            } else {//有APP_ID 加上APP_ID 在加载url
                JSAddress address = new JSAddress("a", APP_ID);
                webView.loadUrl(AppUrl, address.toString());
            }

        }


    }

    private void loadToolbar() {
        // Exactly one of the two toolbars is shown, according to CloseBar.
        if (CloseBar == 1) {
            mToolbar.setVisibility(View.GONE);
            mWebToolBar.setVisibility(View.VISIBLE);
        } else {
            mToolbar.setVisibility(View.VISIBLE);
            mWebToolBar.setVisibility(View.GONE);
        }
        // 设置右侧按钮
        if (RightButtonType != null && !RightButtonType.equals("")) {
            if (RightButtonType.equals("addButton")) {
                rightBtn.setBackground(getResources().getDrawable(R.drawable.app_html_addbutton));
                rightBtn.setOnClickListener(rightListener);
            } else if (RightButtonType.equals("settingButton")) {
                rightBtn.setBackground(getResources().getDrawable(R.drawable.app_html_settingbutton));
                rightBtn.setOnClickListener(rightListener);
            } else if (RightButtonType.equals("moreButton")) {
                rightBtn.setBackground(getResources().getDrawable(R.drawable.app_html_morebutton));
                rightBtn.setOnClickListener(rightListener);
            } else {
                rightBtn.setBackground(getResources().getDrawable(R.drawable.app_bg));
                rightBtn.setOnClickListener(rightListener);
                right_actionbar_text_base.setText(RightButtonType);
                right_actionbar_text_base.setTextColor(getResources().getColor(R.color.black_bg));
            }
        }

        // 设置返回键 点击倒回到栈记录 没有返回栈 退出这个view
        if (!HideBackButton.equals("1")) {
            backIv.setVisibility(View.VISIBLE);
            backLinear.setVisibility(View.VISIBLE);
            if(SeuMobileUtil.isBlackBack){
                backIv.setImageResource(R.drawable.nav_back_black);
            }else{
                backIv.setImageResource(R.drawable.nav_back_white);
            }

            backLinear.setOnClickListener(backListener);
        }

        // The title is applied last so that it reaches whichever toolbar was made visible above.
        setTitle(Title);
    }

    private BroadcastReceiver closeAll = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    /*
     * 网页类型的toolBar返回键监听
     */
    private View.OnClickListener mWebBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // A "true" result means a page listener cancelled the event; otherwise native history
            // navigation runs through goBack.
            webView.callJs(BACK_EVENT_JS, result -> { // js 有回调信息
                if ("true".equals(result)) {
                    return;
                }
                goBack();
            });

        }
    };
    private View.OnClickListener rightListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The page handles the right button entirely: the native side takes no action whatever
            // the script returns.
            webView.callJs(RIGHT_EVENT_JS, result -> { // js 有回调信息
                if ("true".equals(result)) {
                    return;
                }

            });
        }
    };
    /**
     * Finishes immediately without dispatching any event to the page.
     */
    View.OnClickListener closeListener = (view) -> {
        finish();
    };

    private void openMicroApp() {

        // onRequestPermissionsResult can reach this method without a micro app, so null returns
        // early.
        if (microApp == null) {
            return;
        }
        try {
            AppCollectUtil appCollectUtil = AppCollectUtil.getInstance(WebAppActivity.this);
            // On delete, the user component and the collected entry are removed and
            // DeleteComponentEvent is posted so other screens can refresh; then this activity
            // finishes. Open failures are ignored.
            appCollectUtil.setOpenListener(new AppOpenListener() {

                @Override
                public void onOpenFailure() {
                }

                @Override
                public void onDelete() {
                    AppOperationUtil.onlyDeleteUserCom(microApp.getAppId());
                    AppCollectUtil.delete(microApp);
                    DeleteComponentEvent event = new DeleteComponentEvent();
                    EventBus.getDefault().post(event);
                    finish();
                }
            });
            appCollectUtil.openAppMethod(microApp);
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

    }

    /**
     * 打开集成应用
     */
    private void openCollectApp() {
        if (cacheApp == null) {
            return;
        }
        try {
            // A test version such as {"id":"57"} sets id to 57 and fetches the test build's
            // details from the server; without "id", the cached app opens directly. Malformed JSON
            // throws, the exception is logged, and no app opens.
            JSONObject obj = new JSONObject(cacheApp.getTestVersion());
            if (obj.has("id")) {
                id = Long.parseLong(obj.getString("id"));
                getDataFromNet();
            } else {
                AppCollectUtil appCollectUtil = AppCollectUtil.getInstance(WebAppActivity.this);
                appCollectUtil.setOpenListener(new AppOpenListener() {
                    @Override
                    public void onDelete() {
                        AppOperationUtil.onlyDeleteUserCom(cacheApp.getAppId());
                        AppCollectUtil.delete(cacheApp);
                        DeleteComponentEvent event = new DeleteComponentEvent();
                        EventBus.getDefault().post(event);
                        finish();
                    }

                    @Override
                    public void onOpenFailure() {
                    }
                });
                appCollectUtil.open(cacheApp);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }


    }

    private void getDataFromNet() {
        // POSTs the test-version id to the app-details endpoint and opens the returned app on
        // success.
        RequestParams params = new RequestParams();
        params.put("id", id);
        SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                if (response != null) {
                    try {
                        // A result of "1" means success. The returned data is merged into the
                        // locally cached app with the same id, or into a new CacheApp if none is
                        // found.
                        if (response.getString("result").equals("1")) {
                            JSONObject obj = response.getJSONObject("data");
                            try {
                                dbHelper = getHelper();
                                cAppDao = dbHelper.getCacheAppDao();
                                mTestApp = cAppDao.queryForId(id);
                            } catch (java.sql.SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                            if (mTestApp == null) {
                                mTestApp = new CacheApp();
                            }
                            JSONObjectUtil.setApp(obj, mTestApp);
                            AppCollectUtil appCollectUtil = AppCollectUtil.getInstance(WebAppActivity.this);
                            appCollectUtil.setOpenListener(new AppOpenListener() {
                                @Override
                                public void onDelete() {
                                    AppOperationUtil.onlyDeleteUserCom(mTestApp.getAppId());
                                    AppCollectUtil.delete(mTestApp);
                                    DeleteComponentEvent event = new DeleteComponentEvent();
                                    EventBus.getDefault().post(event);
                                    finish();
                                }

                                @Override
                                public void onOpenFailure() {
                                }
                            });
                            appCollectUtil.open(mTestApp);

                        } else {
                            // A result other than "1" is only logged with the server's reason, and
                            // no app opens.
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    private DBHelper getHelper() {
        // The DBHelper singleton is fetched on first use and reused afterwards.
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }

    private void setStatusColor() {
        // Only a non-empty colour other than white (compared case-insensitively with "#ffffff")
        // tints the status bar and toolbars and switches their foreground to white.
        // Color.parseColor accepts forms like "#1E90FF" and throws IllegalArgumentException on an
        // unparseable string.
        if (NavBarColor != null && NavBarColor.length() > 0) {

            if (!NavBarColor.equalsIgnoreCase("#ffffff")) {
                StatusBarUtil.setColor(this, Color.parseColor(NavBarColor), 0);

                backIv.setImageResource(R.drawable.nav_back_white);
                mToolbar.setBackgroundColor(Color.parseColor(NavBarColor));
                centerTextView.setTextColor(Color.WHITE);
                closeTv.setTextColor(Color.WHITE);
                right_actionbar_text_base.setTextColor(Color.WHITE);
                // The web-style toolbar is tinted only when it is the one in use.
                if (CloseBar == 1) {//导航栏样式为网页
                    mWebBackIv.setImageResource(R.drawable.nav_back_white);
                    mWebToolBar.setBackgroundColor(Color.parseColor(NavBarColor));
                    mWebTitleTv.setTextColor(Color.WHITE);
                    mWebCloseIv.setImageResource(R.drawable.nav_close_white);
                }
            }
        }
    }

    private void showDialog() {
        // A new adapter is built on each call, with the save option always at position 0. The QR
        // option is appended later by the handler.
        adapter = new ArrayAdapter<String>(this, R.layout.item_dialog1);
        adapter.add("保存图片");
        mCustomDialog = new CustomDialog(this, R.layout.custom_dialog) {
            @Override
            public void initViews() {
                ListView lv_dialog = (ListView) findViewById(R.id.lv_dialog);

                lv_dialog.setAdapter(adapter);
                lv_dialog.setOnItemClickListener((parent, view, position, id) -> {
                    switch (position) {
                        case 0:
                            //保存图片
                            new SaveImage().execute();
                            // The toast appears right after the task starts, before the download
                            // has finished or failed.
                            ToastUtil.show("图片已保存到手机");
                            closeDialog();
                            break;
                        case 1:
                            //用浏览器
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // Position 1 exists only when the QR option was added, and it opens
                            // ImageUtil.result through a generic ACTION_VIEW intent.
                            intent.setData(Uri.parse(ImageUtil.result.toString()));
                            startActivity(intent);
                            closeDialog();
                            break;
                    }

                });

            }
        };
        mCustomDialog.show();
    }

    /**
     * 保存图片
     */
    public class SaveImage extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            try {
                // Downloads mImageUrl into the web-view picture folder, creating the folder if
                // needed. Each file is named by the current time in milliseconds plus ".jpg", so
                // repeated saves do not overwrite one another.
                File file = new File(FileUtil.WEBVIEW_PICTURE_SOURCE);

                if (!file.exists()) {
                    file.mkdirs();
                }

                File image = new File(FileUtil.WEBVIEW_PICTURE_SOURCE + "/" + new Date().getTime() + ".jpg");
                URL url = new URL(mImageUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(20 * 1000);
                InputStream inStream = null;
                // Only an HTTP 200 response yields a stream. Any exception during the copy is
                // caught below, logged, and the task returns null.
                if (conn.getResponseCode() == 200) {
                    inStream = conn.getInputStream();
                }
                // The body is copied in 4 KB chunks until read returns -1.
                byte[] buffer = new byte[1024 * 4];
                int len = -1;
                OutputStream outStream = new FileOutputStream(image);
                while ((len = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }
                outStream.close();
            } catch (Exception e) {//保存失败
                SeuLogUtil.error(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String output) {
        }
    }


    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the overlay settings screen creates the debug button only if the
        // permission is now granted; otherwise a toast reports the refusal.
        if (requestCode == CREATE_FLOATING_WINDOW_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    createFloatView();
                } else {
                    Toast.makeText(this, "ACTION_MANAGE_OVERLAY_PERMISSION权限已被拒绝", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * 创建悬浮按钮
     */
    private void createFloatView() {
        wmParams = new WindowManager.LayoutParams();
        // The window manager comes from the application context, while the button below uses the
        // activity context.
        mWindowManager = (WindowManager) SeuMobileUtil.getContext().getSystemService(Context.WINDOW_SERVICE);
        // API 26 and above require TYPE_APPLICATION_OVERLAY for overlay windows; older releases
        // use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        wmParams.format = PixelFormat.RGBA_8888;
        // 设置窗口属性（不能获得焦点）
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // 设置悬浮窗出现的位置，右下角
        wmParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        widthPixels = dm.widthPixels;
        heightPixels = dm.heightPixels;
        // With right-bottom gravity, x and y are offsets measured from the right and bottom screen
        // edges.
        wmParams.x = -widthPixels;
        wmParams.y = -heightPixels;
        // 设置悬浮窗的宽高数据
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        debugBtn = new Button(this);
        debugBtn.setText("调试模式");
        mWindowManager.addView(debugBtn, wmParams);
        // The touch listener decides whether a gesture is a drag or a click; the click listener
        // opens the URL dialog.
        debugBtn.setOnTouchListener(mTouchListener);
        debugBtn.setOnClickListener(mOnClickListener);
    }

    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

        private float downWmParamsX;
        private float downWmParamsY;
        private float x;
        private float y;
        private float x1;
        private float y1;
        private boolean isTouch;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The window offsets and the touch point at press time are recorded so that
                    // moves and taps can be measured against them.
                    downWmParamsX = wmParams.x;
                    downWmParamsY = wmParams.y;
                    y = motionEvent.getY();
                    x = motionEvent.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    y1 = motionEvent.getY();
                    x1 = motionEvent.getX();
                    // A release within 3 px of the press on both axes counts as a tap: returning
                    // false lets the click listener fire. A larger movement returns true, which
                    // consumes the event as a drag.
                    if (Math.abs(x - x1) < 3 && Math.abs(y - y1) < 3) {
                        isTouch = false;
                    } else {
                        isTouch = true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // 设置移动后悬浮窗的新位置
                    wmParams.x = widthPixels - (int) motionEvent.getRawX() - debugBtn.getMeasuredWidth() / 2;
                    wmParams.y = heightPixels - (int) motionEvent.getRawY() - debugBtn.getMeasuredHeight() / 2 - 25;
                    // The window moves only after both axes have changed by more than 20 px since
                    // the press, so small jitter leaves it in place.
                    if (Math.abs(downWmParamsX - wmParams.x) > 20 && Math.abs(downWmParamsY - wmParams.y) > 20) {
                        // 根据设置好的布局参数更新悬浮窗的位置
                        mWindowManager.updateViewLayout(debugBtn, wmParams);
                    }
                    break;
                default:
                    break;
            }
            return isTouch;
        }
    };
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A new dialog is built only if none is showing, so repeated taps do not stack
            // dialogs.
            if (dialog == null || !dialog.isShowing()) {
                dialog = new Dialog(WebAppActivity.this, R.style.dialog);
                dialog.setContentView(R.layout.htmlactivity_dialog_layout);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                layoutParams.gravity = Gravity.BOTTOM;
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                dialog.onWindowAttributesChanged(layoutParams);

                urlTv = dialog.findViewById(R.id.url_tv);
                // Shows the URL the web view currently displays; a long press copies it to the
                // clipboard.
                urlTv.setText(webView.getUrl());

                urlTv.setOnLongClickListener(view -> {
                    //获取到剪贴板管理器，并把内容放进剪贴板中
                    ClipboardManager cmb = (ClipboardManager) SeuMobileUtil.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(urlTv.getText().toString());
                    ToastUtil.show("地址已复制到剪切板，快去粘贴吧!");
                    // Returning false leaves the long press unconsumed, so other handlers still
                    // receive it.
                    return false;
                });
            }

        }
    };


    @Override
    public void onBackPressed() {
        // The system back key follows the same path as the visible toolbar's back control, so the
        // page can cancel it through iPortalBack.
        if (CloseBar != 1) {//非网页类型改变返回键
            backListener.onClick(null);
        } else {//网页类型
            mWebBackClickListener.onClick(null);
        }
    }


    private View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Unless HideCloseButton is "1", the first back press reveals a "关闭" close text after
            // 500 ms, giving a one-tap exit while the page keeps its history.
            if (!HideCloseButton.equals("1")) {
                if (!hasShow) {
                    hasShow = true;
                    new Handler().postDelayed(() -> {
                        if (closeTv != null) {
                            closeTv.setVisibility(View.VISIBLE);
                            closeTv.setText("关闭");
                            closeTv.setOnClickListener(closeListener);
                        }
                    }, 500);
                }

            }
            webView.callJs(BACK_EVENT_JS, result -> { // js 有回调信息
                if ("true".equals(result)) {
                    return;
                }
                goBack();
            });

        }

    };


    /**
     * 返回
     */
    final void goBack() {
        // With no URL or no current history entry, there is nothing to go back to, so the activity
        // finishes.
        String url = webView.getUrl();
        if (url == null) {
            finish();
            return;
        }
        WebBackForwardList webBackForwardList = webView.copyBackForwardList();
        if (webBackForwardList.getCurrentItem() == null) {
            finish();
            return;
        }
        // On the bundled error page, navigation steps two entries back: with history A, B, error
        // page, it lands on A. If that is not possible, the activity finishes.
        if (url.startsWith("file:///android_asset/www/error_app.html")) {
            // 错误页面
            if (webView.canGoBackOrForward(-2)) {
                webView.goBackOrForward(-2);
            } else {
                finish();
            }
            return;
        } else {
            // Otherwise navigation goes back one page, or finishes when the history is exhausted.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        }
    }
}
