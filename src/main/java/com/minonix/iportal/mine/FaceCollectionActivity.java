/*
 * Hosts a face-collection web page with a progress bar, after asking for camera and microphone
 * permissions. onCreate requests any permissions not yet granted, sends an analytics event, wires
 * the title and progress bar, and loads the page. If the first requested permission is refused,
 * the screen closes. Back steps through web history before closing, and the web view is destroyed
 * with the activity.
 */
package com.minonix.iportal.mine;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.view.SeuWebView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaceCollectionActivity extends SudyActivity {

    private SeuWebView webView;
    private ProgressBar progressBar;
    private TextView titleNameTv;

    /**
     * These are the permissions checked before collection. checkPermissions requests only the ones
     * not already granted.
     */
    private String[] DANGROUS_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_face_collect);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName("人脸采集");
        setTitleBack(true,0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The request is asynchronous, so the page below still loads while the permission dialog
        // is open. The answer arrives in onRequestPermissionsResult.
        checkPermissions();

        Map<String, Object> mapSta = new HashMap<String, Object>();
        mapSta.put("className", "FaceCollectionActivity");
        mapSta.put("eventId", "faceCollect");
        mapSta.put("value", "人脸采集");
        MobclickAgent.onEventObject(this, "faceCollect", mapSta);

        titleNameTv = (TextView) findViewById(R.id.title_name);
        progressBar = (ProgressBar) findViewById(R.id.webview_progressbar);
        // Title taps are routed to the inherited onClick of this activity.
        titleNameTv.setOnClickListener(this);

        webView = (SeuWebView)findViewById(R.id.face_collection_webview);
        progressBar.setProgress(0);
        // The bar is reset to 0 before it is handed to the web view, which then drives it while
        // the page loads.
        webView.setProgressBar(progressBar);
        webView.loadUrl("https://mab.school.example/_ids_mobile/faceCollect");
    }

    private void checkPermissions() {
        List<String> mRequestPermissionList = new ArrayList<>();
        for (int i = 0; i < DANGROUS_PERMISSIONS.length; i++) {
            if (ContextCompat.checkSelfPermission(this, DANGROUS_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                mRequestPermissionList.add(DANGROUS_PERMISSIONS[i]);
            }
        }
        // When everything is already granted, nothing is requested, so the result callback never
        // runs and the screen stays open. The callback does not check request code 1000.
        if (mRequestPermissionList.size() > 0) {
            ActivityCompat.requestPermissions(this, mRequestPermissionList.toArray(new String[mRequestPermissionList.size()]), 1000);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result decides. For example, if camera is granted and audio refused, the
        // results are {GRANTED, DENIED} and the screen stays open; if only audio was requested and
        // refused, it closes. An empty result array, as when the request is cancelled, also keeps
        // it open.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            ToastUtil.show("请求权限失败，请手动允许后重试。");
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page's own history and closes the screen only when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The web view is destroyed after the base teardown, once it is no longer needed.
        webView.destroy();
    }
}
