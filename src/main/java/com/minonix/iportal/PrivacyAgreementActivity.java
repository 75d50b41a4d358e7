/*
 * Consent screen for the privacy policy and usage agreement. It puts the app name into the title
 * and the permission note, and turns the two bracketed titles inside the consent text into links.
 * Agreeing stores the privacy flag and then routes onward: first to AdvertActivity if a popup id
 * and its count are stored, otherwise to a login screen or MainActivity, depending on
 * Urls.MustLogin, Urls.TargetType and the current user. Declining only finishes the screen.
 */
package com.minonix.iportal;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.minonix.iportal.customized.JluzhTermsActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.mine.LuasServiceActivity;
import com.minonix.iportal.skin.StatusBarUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SudyClickableSpan;
import com.minonix.iportal.util.Urls;

//隐私协议同意页面
public class PrivacyAgreementActivity extends SudyActivity {

    private TextView mTitleTv;
    private TextView mTintTv;
    private TextView mContent;
    /**
     * Literal marker that changeTextColor searches for in the consent string; its six characters
     * become the clickable range.
     */
    private String mPrivacyStr = "《隐私政策》";
    private String mAgreementStr = "《使用协议》";

    @Override
    protected void setRootView() {
        super.setRootView();

        setContentView(R.layout.activity_privacy_agreement);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarUtil.setColor(this, 0xFFFFFFFF, 0);
        StatusBarUtil.setLightMode(this);

        mContent = (TextView) findViewById(R.id.content_tv);

        // Both buttons use this activity as their listener, and onClick tells them apart by view
        // id.
        findViewById(R.id.agree_btn).setOnClickListener(this);
        findViewById(R.id.disagree_btn).setOnClickListener(this);

        mTitleTv = (TextView) findViewById(R.id.title_tv);
        mTitleTv.setText("欢迎来到 " + getResources().getString(R.string.app_name));
        mTintTv = (TextView) findViewById(R.id.content2_tv);
        // replaceAll treats "Webplus" as a regular expression; since it has no special characters,
        // it matches the plain word, and every occurrence is replaced by the app name.
        String content = getResources().getString(R.string.string_permission_desc)
                .replaceAll("Webplus", getResources().getString(R.string.app_name));
        mTintTv.setText(content);

        changeTextColor();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.agree_btn:
                passToMainOrAdvertActivity();
                break;
            case R.id.disagree_btn:
                // Declining saves nothing, so the privacy flag keeps whatever value it had before.
                finish();
                break;
        }
    }

    private void passToMainOrAdvertActivity() {
        // The consent flag is stored under SeuMobileUtil.NEED_PRIVACY_TAG before any navigation
        // starts.
        PreferenceUtil.getInstance(this).savePersistSys(SeuMobileUtil.NEED_PRIVACY_TAG, true);
        passToPopWindow();
    }

    private void passToPopWindow() {
        String popupId = PreferenceUtil.getInstance(this).queryPersistSysString("POPUP_WINDOW_ID");
        // An empty id means no popup is stored. With an id such as "7", the advert screen opens
        // only if "POPUP_WINDOW_COUNT_7" also holds a non-empty value.
        if (popupId.length() > 0) {
            String count = PreferenceUtil.getInstance(this).queryPersistSysString("POPUP_WINDOW_COUNT_" + popupId);
            if (count.length() > 0) {
                startActivity(new Intent(this, AdvertActivity.class));
                finish();
            } else {
                passToMainActivity();
            }
        } else {
            passToMainActivity();
        }
    }

    private void passToMainActivity() {
        User user = SeuMobileUtil.getCurrentUser();
        // A login screen is shown only when MustLogin is 1 and no user is stored: target type 335
        // opens CloudLoginActivity, and any other type opens LoginActivity. Every branch finishes
        // this activity, so Back does not return to the consent screen.
        if (Urls.MustLogin == 1) {
            if (user == null) {
                if (Urls.TargetType == 335) {
                    startActivity(new Intent(this, CloudLoginActivity.class));
                    finish();
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                }
            } else {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    private void changeTextColor() {
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(getString(R.string.string_privacy_agreement_content));

        SudyClickableSpan privacySpan = new SudyClickableSpan() {
            @Override
            public void onClick(View widget) {
                //此处跳转到隐私页面
                Intent intent = new Intent(PrivacyAgreementActivity.this,JluzhTermsActivity.class);
                startActivity(intent);
            }
        };

        // indexOf finds only the first occurrence. If the marker is found at index 10, the span
        // covers 10 to 16; if it is missing, s and e are both 0 and the span covers no characters.
        int pInt = spannableBuilder.toString().indexOf(mPrivacyStr);
        int s, e;
        if (pInt == -1) {
            s = e = 0;
        } else {
            s = pInt;
            e = pInt + mPrivacyStr.length();
        }
        // With SPAN_EXCLUSIVE_INCLUSIVE, text inserted right after the title would join the link;
        // the builder is not edited after this.
        spannableBuilder.setSpan(privacySpan, s, e, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        SudyClickableSpan agreementSpan = new SudyClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(PrivacyAgreementActivity.this,LuasServiceActivity.class);
                startActivity(intent);
            }
        };

        // The agreement title gets the same search. Reusing s and e does not disturb the privacy
        // span, because setSpan already took the earlier values.
        int aInt = spannableBuilder.toString().indexOf(mAgreementStr);
        if (aInt == -1) {
            s = e = 0;
        } else {
            s = aInt;
            e = aInt + mAgreementStr.length();
        }
        spannableBuilder.setSpan(agreementSpan, s, e, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        mContent.setText(spannableBuilder);
        // Without LinkMovementMethod, the TextView would draw the clickable spans but ignore taps
        // on them.
        mContent.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
