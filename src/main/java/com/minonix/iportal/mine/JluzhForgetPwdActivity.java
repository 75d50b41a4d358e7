/*
 * Forgot-password screen that sends an analytics event and loads a recovery page in a web view.
 * The page depends on Urls.TargetType: for 319 the cache is cleared and a fixed address is loaded;
 * otherwise forgetPwdUrl is used.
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
 * 忘记密码
 */
public class JluzhForgetPwdActivity extends SudyActivity {

    private SeuWebView webView;
    /**
     * Built from URL_APP_STORE when the activity object is constructed, so it reflects that
     * field's value at that moment.
     */
    private String forgetPwdUrl = Urls.URL_APP_STORE + "/mobile/getForgetPassURLForApk.mo";

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_forget_pwd);
    }
    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName("忘记密码");
        // Passes 0 as the back icon, like the other screens here that do so.
        setTitleBack(true, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Map<String, Object> mapSta = new HashMap<String, Object>();
        mapSta.put("className", "JluzhForgetPwdActivity");
        mapSta.put("eventId", "jluFpwd");
        mapSta.put("value", "星河忘记密码");
        MobclickAgent.onEventObject(this, "jluFpwd", mapSta);

        webView = (SeuWebView)findViewById(R.id.pwd_view);
        if (Urls.TargetType == 319) {
            // clearCache(true) also deletes the web view's disk cache files before this page
            // loads.
            webView.clearCache(true);
            webView.loadUrl("https://imp.school.example/_ids_mobile/retrievePassword");
        }else {
            webView.loadUrl(forgetPwdUrl);
        }
    }
}
