/*
 * Sets up a WebView at construction: JavaScript, DOM storage, the saved user agent, cookies, its
 * own page and chrome clients, a long-press handler and a script bridge named "iPortal". The
 * chrome client pushes progress and cleaned-up titles into views the screen sets, and it opens
 * FileChooseActivity for file inputs. The page client posts a load-complete event and replaces a
 * failed page with a bundled error page. A long-pressed image is fetched off the main thread and
 * checked for a QR code before the screen's callback hears of it. Close listeners decide whether a
 * page's request to close finishes the hosting Activity.
 */
package com.minonix.iportal.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.minonix.iportal.event.HtmlTitleEvent;
import com.minonix.iportal.event.WebloadCompleteEvent;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.js.FileChooseActivity;
import com.minonix.iportal.service.js.JsInterface;
import com.minonix.iportal.service.js.ParameterPipe;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import org.greenrobot.eventbus.EventBus;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's web view: the app's user agent and cookies, a progress bar and a title view kept up
 * to date, the error page when a page fails, file inputs answered by FileChooseActivity, the
 * long-pressed image handed to the screen, and scripts run with their result.
 * Posts WebloadCompleteEvent when a page finished and HtmlTitleEvent with its title.
 */
public class SeuWebView extends WebView {
    /**
     * A bundled asset page, loaded in place of a page that failed.
     */
    public static final String ERROR_PAGE = "file:///android_asset/www/error_app.html";
    // separates the image address and the remark (QR code found: "1") in the image callback
    public static final String IMAGE_DATA_SEPARATOR = "===iportal_js===";

    /**
     * Optional; while set, it shows below progress 100 and hides at 100.
     */
    private ProgressBar progressBar;
    private TextView titleView;
    /**
     * shownTitle falls back to this when the page's title is empty or looks like an address; if it
     * is null, the title view keeps its text.
     */
    private String defaultTitle;
    private ImageCallBack mCallBack;
    /**
     * Listeners are kept in the order they were added; closeWebview iterates over a copy, so a
     * listener may add another while it is being told.
     */
    private final List<CloseListener> closeListeners = new ArrayList<>();
    // what the page belongs to (a JSAddress: "a:<appId>", "w:<componentId>")
    private String curWindowId;
    /**
     * Key-value pairs kept with the web view for other code; this class only stores them.
     */
    private Map<String, String> extras;

    /** Gets "<image url>===iportal_js===<remark>" when the user long-presses an image. */
    public interface ImageCallBack {
        void callBack(String data);
    }

    /** Gets the result of a script, as text. */
    public interface JsCallBack {
        void onResult(String result);
    }

    /** Told when the page closes its window; true keeps the screen open. */
    public interface CloseListener {
        boolean onClose(String extra);
    }

    public SeuWebView(Context context) {
        super(context);
        init();
    }

    public SeuWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SeuWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Suppresses the lint warning for enabling JavaScript, which the "iPortal" bridge needs.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // the user agent WelcomeActivity saved (with " iPortal/37")
        String ua = PreferenceUtil.getInstance(getContext()).queryPersistSysString("user-agent");
        // An empty saved value keeps the web view's default user agent.
        if (ua.length() > 0) {
            settings.setUserAgentString(ua);
        }
        SeuMobileUtil.getCookieManager().setAcceptCookie(true);
        setWebViewClient(new SeuWebViewClient());
        setWebChromeClient(new SeuWebChromeClient());
        // Set for every instance; mCallBack decides at press time whether anything happens.
        setOnLongClickListener(imageLongClick);
        // pages call iPortal.exec(JSON) and iPortal.sendReuslt(id, result)
        addJavascriptInterface(new JsInterface(this), "iPortal");
    }

    /** Loads a page that belongs to an app or a card (address from JSAddress.toString()). */
    public void loadUrl(String url, String jsAddress) {
        // The window id is set before loading, so getCurWindowId already returns it while the new
        // page runs.
        this.curWindowId = jsAddress;
        loadUrl(url);
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    /** The title shown while the page has none of its own. */
    public void setDefaultTitle(String defaultTitle) {
        this.defaultTitle = defaultTitle;
    }

    public void setmCallBack(ImageCallBack callBack) {
        this.mCallBack = callBack;
    }

    /** Runs a script in the page; the callback gets its value as text ("true", "false", ...). */
    public void callJs(String script, JsCallBack callBack) {
        // evaluateJavascript delivers its value on the main thread, so the callback may touch
        // views.
        evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (callBack != null) {
                    callBack.onResult(jsValue(value));
                }
            }
        });
    }

    // evaluateJavascript gives the value as JSON: a string comes quoted
    private static String jsValue(String value) {
        // Only a quoted value of two or more characters is unwrapped. Wrapping it as {"v":...}
        // lets fastjson undo the escapes, so "\"a\\nb\"" becomes a, newline, b. Values such as
        // true, 3 or null pass through as given, and on a parse error the raw text is returned.
        if (value != null && value.length() > 1 && value.startsWith("\"")) {
            try {
                return JSON.parseObject("{\"v\":" + value + "}").getString("v");
            } catch (Exception e) {
                SeuLogUtil.error(e);
            }
        }
        return value;
    }

    public void addCloseListener(CloseListener listener) {
        closeListeners.add(listener);
    }

    /** The page closes its window: listeners get the extra, then the screen closes. */
    public void closeWebview(String extra) {
        boolean keep = false;
        // keep is true if any listener returned true, and every listener is told even after one
        // has asked to keep the screen.
        for (CloseListener listener : new ArrayList<>(closeListeners)) {
            keep |= listener.onClose(extra);
        }
        // Only an Activity context is finished; in any other context the call only notifies the
        // listeners.
        if (!keep && getContext() instanceof Activity) {
            ((Activity) getContext()).finish();
        }
    }

    public String getCurWindowId() {
        return curWindowId;
    }

    public void setCurWindowId(String curWindowId) {
        this.curWindowId = curWindowId;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    private String shownTitle(String title) {
        // A title that is empty, equals the current address, starts with a scheme or is
        // about:blank counts as no title; e.g. a page without a title reports its address and gets
        // defaultTitle instead.
        if (title == null || title.length() == 0 || title.equals(getUrl())
                || title.startsWith("http://") || title.startsWith("https://")
                || title.startsWith("file://") || title.equals("about:blank")) {
            return defaultTitle;
        }
        return title;
    }

    private class SeuWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Posted for every finished load, the error page included.
            EventBus.getDefault().post(new WebloadCompleteEvent());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // called for the main page only: show the app's error page instead
            SeuLogUtil.error("SeuWebView", errorCode + " " + description + " " + failingUrl);
            // The failing address is only logged; the error page is loaded without any details
            // about it.
            view.loadUrl(ERROR_PAGE);
        }
    }

    private class SeuWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (progressBar != null) {
                progressBar.setProgress(newProgress);
                // Progress 100 hides the bar; any lower value, such as the first report of a new
                // load, shows it again.
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // shown is null when there is no usable title and no defaultTitle; the title view is
            // then left alone, but the event still carries null.
            String shown = shownTitle(title);
            if (titleView != null && shown != null) {
                titleView.setText(shown);
            }
            EventBus.getDefault().post(new HtmlTitleEvent(shown));
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            Intent intent = new Intent(getContext(), FileChooseActivity.class);
            // A ValueCallback cannot travel in an Intent, so the extra carries what
            // ParameterPipe.putParam returns for it.
            intent.putExtra(FileChooseActivity.UploadMessageAboveLKey, ParameterPipe.putParam(filePathCallback));
            startChooser(intent);
            // Returning true tells the web view the chooser is handled, so the callback has to be
            // answered later.
            return true;
        }

        // before Android 5.0 the web view calls this for <input type=file>
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            Intent intent = new Intent(getContext(), FileChooseActivity.class);
            intent.putExtra(FileChooseActivity.UploadCallbackKey, ParameterPipe.putParam(uploadMsg));
            startChooser(intent);
        }
    }

    private void startChooser(Intent intent) {
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(getContext() instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        getContext().startActivity(intent);
    }

    // a long press on an image: look for a QR code in it, then hand it to the screen
    private final OnLongClickListener imageLongClick = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            HitTestResult result = getHitTestResult();
            // Returning false leaves the long press to the web view's default handling.
            if (mCallBack == null || result == null) {
                return false;
            }
            int type = result.getType();
            // Only plain images and linked images qualify; text, plain links and other hits fall
            // through.
            if (type != HitTestResult.IMAGE_TYPE && type != HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                return false;
            }
            final String imageUrl = result.getExtra();
            // The callback is captured now, so a later setmCallBack does not change where the
            // result of this press goes.
            final ImageCallBack callBack = mCallBack;
            AsyncUtil.execute(() -> {
                // The download and the decode run off the main thread; the result is handed back
                // on the main thread.
                String remark = readQr(imageUrl) ? "1" : "none";
                AsyncUtil.runOnMainThread(() -> callBack.callBack(imageUrl + IMAGE_DATA_SEPARATOR + remark));
            });
            return true;
        }
    };

    // reads the QR code in the image at that address (ImageUtil keeps it); false when none
    private static boolean readQr(String imageUrl) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl).openConnection();
            conn.setConnectTimeout(20 * 1000);
            // Sends the cookies the web view holds for that address with the image request.
            String cookie = SeuMobileUtil.getCookieManager().getCookie(imageUrl);
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            Bitmap bitmap;
            try (InputStream in = conn.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            // Any decode result counts as found; the decoded content itself is not passed on.
            return ImageUtil.decodeQRCode(bitmap) != null;
        } catch (Exception e) {
            // the image could not be read
            SeuLogUtil.error(e);
            // Any failure, such as a bad address or a network error, counts as no QR code, so the
            // callback still runs with "none".
            return false;
        }
    }
}
