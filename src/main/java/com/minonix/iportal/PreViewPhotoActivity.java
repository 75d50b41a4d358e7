/*
 * Shows one remote image full-screen: onCreate reads the "url" intent extra, and onResume loads it
 * into the image view with Glide. The request carries the cookies that the shared cookie manager
 * holds for that URL, so images behind a login session can be fetched.
 */
package com.minonix.iportal;

import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;

public class PreViewPhotoActivity extends SudyActivity {

    private ImageView preImageView;
    private String url = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_view_photo);
        SeuUtil.hideActionBar(this);
        url = getIntent().getStringExtra("url");
        Log.e("dev01","pdf url:"+url);
        preImageView = (ImageView) findViewById(R.id.pre_imgview);

    }
    @Override
    protected void onResume() {
        super.onResume();
        if(url != null){
            // The cookie is read on every resume rather than once in onCreate, so a cookie set
            // after the screen opened is still sent; the lookup is keyed by the full image URL.
            String cookie = SeuMobileUtil.getCookieManager().getCookie(url);
            GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder()
                    .addHeader("Cookie", cookie)
                    .build());
            Glide.with(activity)
                    .load(glideUrl)
                    .placeholder(R.drawable.app_icon_bg)
                    .into(preImageView);
        }
    }
}
