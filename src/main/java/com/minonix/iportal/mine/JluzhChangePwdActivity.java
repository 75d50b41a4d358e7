/*
 * Password-change screen that sets the title and back icon, sends an analytics event, and loads
 * the Jluzh_Change_Password page into a web view.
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
public class JluzhChangePwdActivity extends SudyActivity {

    private SeuWebView changePwdWebView;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_jluzh_change_pwd);
    }
    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName("修改密码");
        // Passes an explicit black back-arrow drawable instead of 0.
        setTitleBack(true, R.drawable.nav_back_black);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // className and eventId identify this screen in the analytics event sent when it opens.
        Map<String, Object> mapSta = new HashMap<String, Object>();
        mapSta.put("className", "JluzhChangePwdActivity");
        mapSta.put("eventId", "jluCpwd");
        mapSta.put("value", "星河修改密码");
        MobclickAgent.onEventObject(this, "jluCpwd", mapSta);

        // The page is loaded once at creation; this screen does not override back, so back closes
        // it rather than stepping through web history.
        changePwdWebView = (SeuWebView) findViewById(R.id.web_view);
        changePwdWebView.loadUrl(Urls.Jluzh_Change_Password);
    }

}
