/*
 * Loads the URL from the "linkUrls" extra in a SeuWebView, which drives the progress bar and sets
 * the toolbar title. Back steps through the page history before leaving the screen.
 */
package com.minonix.iportal.msg.dialog;

import android.os.Bundle;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.view.SeuWebView;

/**
 * The page a pushed message links to (extra "linkUrls", its im_linkUrl), in the app's web view,
 * titled by the page.
 */
public class MsgLinkUrlsActivity extends SudyActivity {

    private SeuWebView webView;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_msg_link_urls);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleBack(true, R.drawable.nav_back_white);
        setTitleName("消息");
        setTitleNameColor(ContextCompat.getColor(this, R.color.white));
        setToolBarColor(R.color.primaryColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = findViewById(R.id.link_urls_webview);
        webView.setProgressBar(findViewById(R.id.link_urls_progress));
        webView.setTitleView((TextView) findViewById(R.id.title_name));
        // The web view and its title are set up before the URL check, so onBackPressed still finds
        // a non-null webView.
        webView.setDefaultTitle("消息");
        String url = getIntent().getStringExtra("linkUrls");
        // A missing or empty URL closes the screen without loading anything.
        if (url == null || url.length() == 0) {
            finish();
            return;
        }
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back goes one page back in the web view while history remains, and the screen closes
        // only from the first page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
