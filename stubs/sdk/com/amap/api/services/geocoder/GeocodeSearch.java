/*
 * Stand-in for AMap search's GeocodeSearch. Map search is a host service; the address of a point
 * comes from android.location.Geocoder where the device has one, else it is the point written as
 * "latitude,longitude". The listener is answered (rCode 0) on the main thread.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;
import java.util.Locale;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";
    public static final String GPS = "gps";

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener mListener;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    public GeocodeSearch(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        mListener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        new Thread(() -> {
            final RegeocodeResult result = new RegeocodeResult(query, new RegeocodeAddress(address(query.getPoint())));
            mHandler.post(() -> {
                if (mListener != null) {
                    mListener.onRegeocodeSearched(result, 0);
                }
            });
        }, "GeocodeSearch").start();
    }

    private String address(LatLonPoint point) {
        if (Geocoder.isPresent()) {
            try {
                List<Address> list = new Geocoder(mContext, Locale.getDefault())
                        .getFromLocation(point.getLatitude(), point.getLongitude(), 1);
                if (list != null && !list.isEmpty() && list.get(0).getMaxAddressLineIndex() >= 0) {
                    Address a = list.get(0);
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                        sb.append(a.getAddressLine(i));
                    }
                    return sb.toString();
                }
            } catch (Exception e) {
                Log.w("GeocodeSearch", "no address", e);
            }
        }
        // If the Geocoder fails or finds nothing, the listener still gets rCode 0 with the
        // coordinates as the address, whereas AMap's service reports a nonzero error code for a
        // failed search.
        return String.format(Locale.ROOT, "%.6f,%.6f", point.getLatitude(), point.getLongitude());
    }
}
