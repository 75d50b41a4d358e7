/*
 * Shows a share page in a SeuWebView and lets the user share the client address or save an image
 * chosen in that page. The title-bar share item calls shareApp, which opens JShareUtil's share
 * board when Urls.TargetType is 329 and sends a plain-text ACTION_SEND intent otherwise. When the
 * web view reports an image address, the callback stores it in imgurl, posts message 0 to the
 * handler and opens ShareImageDialog, which lists the entries of adapter. The handler adds a
 * second entry when ImageUtil.isQR is set. SaveImage downloads imgurl into a file.
 */
package com.minonix.iportal.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.shareui.JShareUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.CustomDialog;
import com.minonix.iportal.view.SeuWebView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ShareAppActivity extends SudyActivity {

    /*
     * 分享apk
     * */
    private String clientUrl;
    private SeuWebView webView;

    private CustomDialog mCustomDialog;
    /**
     * 定义一个保存图片的地址
     */
    String imgurl;
    ArrayAdapter<String> adapter;

    @Override
    protected void setRootView() {
        super.setRootView();
        super.setContentView(R.layout.activity_share_app);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        this.setTitleName("分享应用");
        this.setTitleBack(true, 0);
        this.showTitleRes(R.id.title_share_gray);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<String, Object> eventExtra = new HashMap<String, Object>();
        eventExtra.put("className", "ShareAppActivity");//第几个activity
        eventExtra.put("eventId", "share");//事件名称
        eventExtra.put("value", "分享应用");

        MobclickAgent.onEventObject(this, "share", eventExtra);
        // Read once here; shareApp sends this string as the shared text.
        clientUrl = getResources().getString(R.string.client_url);
        webView = (SeuWebView) this.findViewById(R.id.app_share_webview);

        webView.loadUrl(Urls.APP_SHARE_URL);

        // The address passed in is the one SaveImage later downloads.
        webView.setmCallBack(url -> {
            // remember the image address off the UI thread, then offer the dialog
            new Thread() {
                @Override
                public void run() {
                    imgurl = url;
                    handler.sendEmptyMessage(0);
                }
            }.start();
            // showDialog builds adapter with the save entry, and the handler adds to that same
            // adapter and notifies it.
            showDialog();
        });

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.title_share_gray:
                this.shareApp();
                break;

            default:
                break;
        }
        return super.onMenuItemClick(item);
    }

    private void shareApp() {
        if (Urls.TargetType == 329) {
            JShareUtil jShareUtil = new JShareUtil();
            jShareUtil.showBroadView(activity,clientUrl,"i文理",getResources().getString(R.string.about_us_content2));
        }else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, clientUrl);
            intent.setType("text/plain");
            startActivity(intent);
        }
    }

    /**
     * 自定义返回按钮点击事件
     */
    @Override
    public void onBackPressed() {
        finish();
    }


    private void showDialog() {
        // A new adapter on every call, so entries from an earlier dialog do not carry over;
        // ShareImageDialog reads this field in initViews.
        adapter = new ArrayAdapter<>(this, R.layout.item_dialog1);
        adapter.add("保存图片");
        mCustomDialog = new ShareImageDialog(this, this, R.layout.custom_dialog);
        mCustomDialog.show();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }


    /**
     * Created in a field initializer with no explicit Looper, so it runs on the thread that builds
     * the activity. When ImageUtil.isQR is true, message 0 adds the QR entry at position 1, which
     * matches case 1 in ShareImageDialog.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (ImageUtil.isQR)
                    adapter.add("识别二维码");
                adapter.notifyDataSetChanged();
            }

        }

        ;
    };

    /**
     * Downloads imgurl with a GET request and a 20-second connect timeout. It writes the bytes to
     * a new .jpg file in FileUtil.WEBVIEW_PICTURE_SOURCE, creating the folder first. Exceptions
     * are only logged, and the result is always null.
     */
    public class SaveImage extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... arg0) {
            try {
                File path = new File(FileUtil.WEBVIEW_PICTURE_SOURCE);
                if (!path.exists()) {
                    path.mkdirs();
                }
                // Named by the current time in milliseconds; for example, a time value of 123456
                // gives 123456.jpg.
                File saveImage = new File(FileUtil.WEBVIEW_PICTURE_SOURCE + "/" + new Date().getTime() + ".jpg");
                URL url = new URL(imgurl);
                HttpURLConnection imgconnection = (HttpURLConnection) url.openConnection();
                imgconnection.setRequestMethod("GET");
                imgconnection.setConnectTimeout(20000);
                InputStream is = null;
                if (imgconnection.getResponseCode() == 200) {
                    is = imgconnection.getInputStream();
                }

                // Copies the response in 4096-byte chunks until read returns -1 at the end of the
                // stream.
                byte[] buffer = new byte[4096];
                int len = 0;
                FileOutputStream outStream = new FileOutputStream(saveImage);
                while ((len = is.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }
                outStream.close();
            } catch (Exception e) {
                SeuLogUtil.error(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }

    }


}
