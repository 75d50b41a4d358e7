/*
 * Shows the start-up advert image, then hands over to the main or login screen that InitUtil
 * picks. Each showing takes one off the stored count of the current advert and starts a
 * three-second timer; the timer and the skip label both end in goOn.
 */
package com.minonix.iportal;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.Urls;

/**
 * The start-up advert: shown while its count lasts, for three seconds or until skipped.
 */
public class AdvertActivity extends SudyActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so that removeCallbacks in goOn cancels exactly the one that was
     * posted.
     */
    private final Runnable goOn = this::goOn;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_advert);
    }

    @Override
    protected void initWidght() {
        PreferenceUtil pref = PreferenceUtil.getInstance(this);
        String id = pref.queryPersistSysString("POPUP_WINDOW_ID");
        String count = pref.queryPersistSysString("POPUP_WINDOW_COUNT_" + id);
        // Example: a stored count of "3" leaves 2, so "2" is saved; "1" leaves 0, so "" is saved;
        // an empty count stays empty.
        int left = count.length() > 0 ? Integer.parseInt(count) - 1 : 0;
        // an advert whose count is used up is not shown again
        pref.savePersistSys("POPUP_WINDOW_COUNT_" + id, left > 0 ? String.valueOf(left) : "");
        String url = pref.queryPersistSysString("POPUP_WINDOW_URL");
        ImageView advert = getView(R.id.advert_iv);
        if (url.length() > 0) {
            // A relative path is put after the app store base; a value that starts with "http"
            // (https too) is used as it is.
            Glide.with(this).load(url.startsWith("http") ? url : Urls.URL_APP_STORE + url).into(advert);
        }
        TextView skip = getView(R.id.skip_tv);
        skip.setOnClickListener(this);
        handler.postDelayed(goOn, 3000);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.skip_tv) {
            goOn();
        }
    }

    private void goOn() {
        // Cancels the timer, so a skip followed by the timer cannot start the next screen twice;
        // isFinishing covers the same case.
        handler.removeCallbacks(goOn);
        if (!isFinishing()) {
            InitUtil.startMainOrLogin(this);
            finish();
        }
    }
}
