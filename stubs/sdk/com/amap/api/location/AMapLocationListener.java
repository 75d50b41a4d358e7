/*
 * Stand-in for AMap location's (1.x) AMapLocationListener: a LocationListener that is also given
 * each fix as an AMapLocation.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
    void onLocationChanged(AMapLocation location);
}
