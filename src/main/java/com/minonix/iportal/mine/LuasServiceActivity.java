/*
 * Shows the usage agreement text from a string resource under a titled screen with a black back
 * arrow.
 */
package com.minonix.iportal.mine;

import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;

/**
 * The usage agreement page that the privacy consent screen links.
 */
public class LuasServiceActivity extends SudyActivity {

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_terms);
    }

    @Override
    protected void initWidght() {
        setTitleBack(true, R.drawable.nav_back_black);
        setTitleName("使用协议");
        ((TextView) getView(R.id.terms_tv)).setText(R.string.service_agreement_content);
    }
}
