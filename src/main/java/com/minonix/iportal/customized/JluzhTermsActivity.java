/*
 * Shows the privacy policy text from a string resource in a single text view, under a back button
 * and the privacy policy title; there is no loading and no state.
 */
package com.minonix.iportal.customized;

import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;

/**
 * The privacy policy page that the privacy consent screen links.
 */
public class JluzhTermsActivity extends SudyActivity {

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_terms);
    }

    @Override
    protected void initWidght() {
        setTitleBack(true, R.drawable.nav_back_black);
        setTitleName("隐私政策");
        ((TextView) getView(R.id.terms_tv)).setText(R.string.privacy_policy_content);
    }
}
