/*
 * Shows the web page named by the "editUrl" extra in a SeuWebView with a progress bar, under a
 * toolbar titled from the "title" extra. When the web view reports a close, its extra is handed
 * back to the caller as "webViewResult" with RESULT_OK. Back presses and the toolbar back icon
 * close the web view and finish, and finish swaps in a blank page first.
 */
package com.minonix.iportal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.minonix.iportal.view.SeuWebView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class EditLoginInfoActivity extends SudyActivity{
    private String editUrl;
    private ProgressBar progressbar;
    protected SeuWebView webView;
    /**
     * Shared by onBackPressed and, through it, the toolbar back icon; it closes the web view with
     * a null extra before finishing.
     */
    private View.OnClickListener backListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            webView.closeWebview(null);
            finish();
        }
    };

    @Override
    protected void setRootView(){
        super.setRootView();
        setContentView(R.layout.activity_edit_login_info);
    }

    @Override
    protected void initWidght(){
        super.initWidght();
        // Passing true makes back-icon clicks call onBackPressed, and 0 keeps the layout's own
        // icon.
        setTitleBack(true, 0);
        setTitleName(getIntent().getStringExtra("title"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        //友盟统计页面使用
        Map<String, Object> map=new HashMap<>();
        map.put("className","EditLoginInfoActivity");
        map.put("eventId","editLogin");
        map.put("value","编辑登录信息的页面");
        MobclickAgent.onEventObject(this,"editLogin",map);

        // Null when the extra is absent, and it is passed straight to loadUrl below.
        editUrl = getIntent().getStringExtra("editUrl");

        //设置进度条
        progressbar = (ProgressBar)findViewById(R.id.webview_progressbar);
        progressbar.setProgress(0);
        //设置webview
        webView = (SeuWebView) findViewById(R.id.app_html_webview);
        // Each close overwrites the activity result, so the caller receives the extra from the
        // last close before finishing.
        webView.addCloseListener(extra -> {
            Intent intent = new Intent();
            intent.putExtra("webViewResult", extra);
            this.setResult(Activity.RESULT_OK, intent);
            return false;
        });
        webView.setProgressBar(progressbar);
        webView.loadUrl(editUrl);
    }

    @Override
    public void finish(){
        // Replacing the page with about:blank leaves no edit page loaded in the view once the
        // activity is gone.
        webView.loadUrl("about:blank");
        super.finish();
    }

    @Override
    public void onBackPressed(){
        // The listener ignores its View argument, so passing null is enough here.
        backListener.onClick(null);
    }

}
