/*
 * Stand-in for AMap location's (1.x) LocationManagerProxy: hands on to android.location
 * .LocationManager. Provider "lbs" means the network provider where there is one, else GPS. Each
 * fix (first the last known one) goes to the listener as an AMapLocation whose address comes from
 * android.location.Geocoder on a worker thread ("" where it has none); both listener calls come
 * on the main thread. Needs the location permissions; without them nothing is delivered.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocationManagerProxy {
    private static final String TAG = "LocationManagerProxy";
    private static final ExecutorService GEOCODER = Executors.newSingleThreadExecutor();

    private final Context mContext;
    private final LocationManager mManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<AMapLocationListener, LocationListener> mListeners = new HashMap<>();

    private LocationManagerProxy(Context context) {
        mContext = context.getApplicationContext();
        mManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    public boolean isProviderEnabled(String provider) {
        return mManager != null && mManager.isProviderEnabled(provider);
    }

    public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
        if (mManager == null) {
            return;
        }
        removeUpdates(listener);
        String real = provider;
        if ("lbs".equals(provider)) {
            List<String> all = mManager.getAllProviders();
            real = all.contains(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        }
        LocationListener inner = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                deliver(location, listener);
            }

            @Override
            public void onStatusChanged(String p, int status, Bundle extras) {
                listener.onStatusChanged(p, status, extras);
            }

            @Override
            public void onProviderEnabled(String p) {
                listener.onProviderEnabled(p);
            }

            @Override
            public void onProviderDisabled(String p) {
                listener.onProviderDisabled(p);
            }
        };
        try {
            mManager.requestLocationUpdates(real, minTime, minDistance, inner, Looper.getMainLooper());
            mListeners.put(listener, inner);
            Location last = mManager.getLastKnownLocation(real);
            if (last != null) {
                deliver(last, listener);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "no location updates from " + real, e);
        }
    }

    private void deliver(final Location location, final AMapLocationListener listener) {
        GEOCODER.execute(() -> {
            String address = address(location);
            mHandler.post(() -> {
                if (mListeners.containsKey(listener)) {
                    // The coordinates are passed on as the Android provider gives them, not
                    // converted to the GCJ-02 system that AMap's own locations use in mainland
                    // China.
                    AMapLocation aMapLocation = new AMapLocation(location, address);
                    listener.onLocationChanged(aMapLocation);
                }
            });
        });
    }

    private String address(Location location) {
        if (!Geocoder.isPresent()) {
            return "";
        }
        try {
            List<Address> list = new Geocoder(mContext, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (list == null || list.isEmpty()) {
                return "";
            }
            Address a = list.get(0);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                sb.append(a.getAddressLine(i));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.w(TAG, "no address", e);
            return "";
        }
    }

    public void removeUpdates(AMapLocationListener listener) {
        LocationListener inner = mListeners.remove(listener);
        if (inner != null && mManager != null) {
            mManager.removeUpdates(inner);
        }
    }

    public void destroy() {
        for (LocationListener inner : mListeners.values()) {
            mManager.removeUpdates(inner);
        }
        mListeners.clear();
    }
}
