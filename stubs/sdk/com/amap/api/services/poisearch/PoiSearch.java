/*
 * Stand-in for AMap search's PoiSearch. Map search is a host service; the places come from
 * android.location.Geocoder where the device has one: for a keyword the places of that name,
 * without one the places around the bound's centre (at most the page size). Without a Geocoder
 * there are none. searchPOIAsyn answers the listener (rCode 0) on the main thread.
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PoiSearch {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final Query mQuery;
    private SearchBound mBound;
    private OnPoiSearchListener mListener;

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
    }

    public PoiSearch(Context context, Query query) {
        mContext = context.getApplicationContext();
        mQuery = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        mListener = listener;
    }

    public void setBound(SearchBound bound) {
        mBound = bound;
    }

    public void searchPOIAsyn() {
        new Thread(() -> {
            final PoiResult result = new PoiResult(mQuery, places());
            mHandler.post(() -> {
                if (mListener != null) {
                    mListener.onPoiSearched(result, 0);
                }
            });
        }, "PoiSearch").start();
    }

    private ArrayList<PoiItem> places() {
        ArrayList<PoiItem> items = new ArrayList<>();
        if (!Geocoder.isPresent()) {
            return items;
        }
        try {
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            List<Address> list;
            if (mQuery.query != null && mQuery.query.length() > 0) {
                list = geocoder.getFromLocationName(mQuery.query, mQuery.pageSize);
            } else if (mBound != null) {
                list = geocoder.getFromLocation(mBound.center.getLatitude(), mBound.center.getLongitude(), mQuery.pageSize);
            } else {
                list = null;
            }
            if (list != null) {
                for (Address a : list) {
                    String line = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : "";
                    String title = a.getFeatureName() != null ? a.getFeatureName() : line;
                    // The id is only the place's position in this result ("0", "1", ...), not an
                    // AMap place id.
                    items.add(new PoiItem(String.valueOf(items.size()), new LatLonPoint(a.getLatitude(), a.getLongitude()),
                            title, line));
                }
            }
        } catch (Exception e) {
            Log.w("PoiSearch", "no places", e);
        }
        return items;
    }

    /**
     * Only query and pageSize are read. The category, city, pageNum, limitDiscount and
     * limitGroupbuy are stored but ignored, so there are no category or city filters and no later
     * pages as in AMap.
     */
    public static class Query {
        private final String query;
        private final String category;
        private final String city;
        private int pageSize = 20;
        private int pageNum;
        private boolean limitDiscount;
        private boolean limitGroupbuy;

        public Query(String query, String category, String city) {
            this.query = query;
            this.category = category;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public void setLimitDiscount(boolean limitDiscount) {
            this.limitDiscount = limitDiscount;
        }

        public void setLimitGroupbuy(boolean limitGroupbuy) {
            this.limitGroupbuy = limitGroupbuy;
        }
    }

    /**
     * Only center is read. The results are not limited to radius or sorted by distance as in AMap;
     * they are just the Geocoder's addresses for that one point.
     */
    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;
        private final boolean isDistanceSort;

        public SearchBound(LatLonPoint center, int radius, boolean isDistanceSort) {
            this.center = center;
            this.radius = radius;
            this.isDistanceSort = isDistanceSort;
        }
    }
}
