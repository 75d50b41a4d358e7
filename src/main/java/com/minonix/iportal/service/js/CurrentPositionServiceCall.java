/*
 * Answers a location request once, after checking that at least one location permission is
 * granted.
 */
package com.minonix.iportal.service.js;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.minonix.iportal.util.LocationUtil;

import java.util.Map;

/**
 * JS service "LocationService": answers with the current position that util/LocationUtil gets
 * (address, latitude, longitude ... as LocationUtil writes them), then stops locating.
 */
public class CurrentPositionServiceCall implements JsCall {

    @Override
    public Result call(WebView webView, String action, Map<String, String> params, final Callback callback) {
        // This fails only when both permissions are missing; coarse location alone is enough to go
        // on.
        if (ContextCompat.checkSelfPermission(webView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(webView.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            callback.sendResult(new Result(0, "没有定位权限", null));
            return null;
        }
        final LocationUtil locationUtil = new LocationUtil(webView.getContext());
        locationUtil.setOnLocationInfo(new LocationUtil.OnLocationInfo() {
            // Guards the single answer, so any later location delivery is ignored.
            private boolean answered;

            @Override
            public void getLocationInfo(String location) {
                if (answered) {
                    return;
                }
                answered = true;
                // Location is stopped before the answer is sent, so nothing more is asked for
                // after the first fix.
                locationUtil.stopLocation();
                // The location string is parsed into a JSON object that becomes the result's data.
                callback.sendResult(new Result(1, "定位成功", JSON.parseObject(location)));
            }
        });
        // Returns null because the answer comes later through the callback.
        return null;
    }
}
