/*
 * Password screen that sends an analytics event and loads Change_Psw_URL in a web view. Back steps
 * through the page's history before closing.
 */
package com.minonix.iportal.mine;

import android.os.Bundle;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuWebView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改密码
 */
public class JustChangePswActivity extends SudyActivity {
    private SeuWebView webView;
    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_change_pwd);
    }
    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName("修改密码");
        setTitleBack(true, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Map<String, Object> mapSta = new HashMap<String, Object>();
        mapSta.put("className", "JustChangePswActivity");
        mapSta.put("eventId", "luasFPwd");
        mapSta.put("value", "云岭找回密码");
        MobclickAgent.onEventObject(this, "luasFPwd", mapSta);
        // The web view reference is kept in a field because onBackPressed needs it to check and
        // walk history.
        webView = (SeuWebView) findViewById(R.id.service_webview);
        webView.loadUrl(Urls.Change_Psw_URL);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

}
