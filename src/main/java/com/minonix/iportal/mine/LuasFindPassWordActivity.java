/*
 * Hosts the portal's account-security web page. The caller's fromType sets both the title and the
 * page's query string, and the back key walks the web view's history before closing the screen.
 */
package com.minonix.iportal.mine;

import android.os.Bundle;
import android.widget.ProgressBar;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuWebView;

/**
 * The account-security page of the portal in a web view. Int extra "fromType": 1 = change the
 * password, 2 = the e-mail system's identity check.
 */
public class LuasFindPassWordActivity extends SudyActivity {

    private SeuWebView webView;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_luas_find_pwd);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName(getIntent().getIntExtra("fromType", 1) == 2 ? "身份验证" : "密码更改");
        setTitleBack(true, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read with the same default of 1 as initWidght, so a missing extra gives the
        // password-change title and page, e.g. "?fromType=1".
        int fromType = getIntent().getIntExtra("fromType", 1);
        ProgressBar progressBar = findViewById(R.id.webview_progressbar);
        webView = findViewById(R.id.luas_find_pwd_webview);
        webView.setProgressBar(progressBar);
        webView.loadUrl(Urls.LuasFindPassWord_URL + "?fromType=" + fromType);
    }

    @Override
    public void onBackPressed() {
        // Back steps through pages visited inside the web view first; the activity finishes only
        // from the first page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }
}
