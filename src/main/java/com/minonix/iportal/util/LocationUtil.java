/*
 * Receives periodic position updates from the AMap location proxy and hands each one to a
 * registered callback as a JSON string. The constructor starts updates at once, and the listener
 * converts every AMapLocation through locationToString before calling the callback. stopLocation
 * unregisters the listener and destroys the proxy. aMapLocManager is the shared state, and it is
 * non-null from construction until stopLocation.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationUtil {

    private LocationManagerProxy aMapLocManager = null;

    private Context context;

    private OnLocationInfo onLocationInfo;

    public LocationUtil(Context context) {
        this.context = context;
        // Updates begin here, before any callback can be set, so setOnLocationInfo must be called
        // before the first fix reaches the listener.
        startLocation();
    }

    public void setOnLocationInfo(OnLocationInfo onLocationInfo) {
        this.onLocationInfo = onLocationInfo;
    }

    /**
     * 判断GPS或Network是否开启
     */
    public boolean isGpsEnable() {
        // Returns true when either the GPS or the network provider is on. It reads aMapLocManager,
        // so it works only before stopLocation nulls the field.
        return aMapLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            aMapLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void startLocation() {
        if (aMapLocManager == null) {
            // Requests a fix from the lbs provider every 10 * 1000 = 10,000 ms, with a
            // minimum-distance argument of 10, and delivers each one to listener.
            aMapLocManager = LocationManagerProxy.getInstance(context);
            //此方法为每隔固定时间会发起一次定位请求
            aMapLocManager.requestLocationData("lbs", 10 * 1000, 10, listener);
        } else {
            aMapLocManager.requestLocationData("lbs", 10 * 1000, 10, listener);
        }
    }

    public void stopLocation() {
        if (aMapLocManager != null) {
            aMapLocManager.removeUpdates(listener);
            aMapLocManager.destroy();
            // Setting the field to null makes a second stopLocation call do nothing.
            aMapLocManager = null;
        }
    }

    private String locationToString(AMapLocation location) {
        if (location == null) {
            return "";
        }

        JSONObject jo = new JSONObject();
        // The pattern gives six fixed decimals and at least one integer digit, and the US locale
        // keeps the separator a dot: a latitude of 31.2 becomes 31.200000 and 0.5 becomes
        // 0.500000.
        DecimalFormat df = new DecimalFormat("##0.000000", new DecimalFormatSymbols(Locale.US));
        try {
            jo.put("address", location.getAddress());
            Log.e("June", "locationToString: 地址：" + location.getAddress());
            // Accuracy, altitude and speed are added only when the fix reports them, and every
            // number is stored as a string.
            if (location.hasAccuracy()) {
                jo.put("accuracy", df.format(location.getAccuracy()));
            }
            if (location.hasAltitude()) {
                jo.put("altitude", df.format(location.getAltitude()));
            }
            if (location.hasSpeed()) {
                jo.put("speed", df.format(location.getSpeed()));
            }
            jo.put("latitude", df.format(location.getLatitude()));
            jo.put("longitude", df.format(location.getLongitude()));
            // altitudeAccuracy and heading are always the string 0.
            jo.put("altitudeAccuracy", "0");
            jo.put("heading", "0");

        } catch (JSONException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        // On a JSONException, the fields put so far are still returned.
        return jo.toString();
    }

    private AMapLocationListener listener = new AMapLocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
        }

        // Only this overload passes data on; the plain Location overload and the provider
        // callbacks do nothing.
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            String location = locationToString(aMapLocation);
            Log.e("June", "onLocationChanged: location:" + location);
            //json格式
            onLocationInfo.getLocationInfo(location);

        }
    };

    /**
     * Receives the JSON text, or an empty string when the listener got a null location.
     */
    public interface OnLocationInfo {
        void getLocationInfo(String location);
    }
}
