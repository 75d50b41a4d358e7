/*
 * Shows a web page for "my QR code" instead of drawing one itself. The page URL is made from
 * Urls.URL_APP_STORE and a fixed path with key=myqrcode, and it is loaded into the SeuWebView from
 * the layout once onCreate has run.
 */
package com.minonix.iportal.mine;

import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuWebView;

/**
 * use activity_my_qrcode
 */
public class MyQRCodeActivity extends SudyActivity {

    /**
     * This field is set when the activity instance is created, so it uses whatever value
     * Urls.URL_APP_STORE holds at that moment.
     */
    private String mMyCQRCodeUrlStr = Urls.URL_APP_STORE + "/mobile/getAppClientConfig.mo?key=myqrcode";

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_my_qrcode);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleBack(true, R.drawable.nav_back_white);
        setTitleName("我的二维码");
        setTitleNameColor(ContextCompat.getColor(MyQRCodeActivity.this, R.color.white));
        setToolBarColor(R.color.primaryColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SeuWebView webView = (SeuWebView) findViewById(R.id.my_qrcode_wb);
        // The page loads once per onCreate; nothing here reloads it later.
        webView.loadUrl(mMyCQRCodeUrlStr);
    }


}
