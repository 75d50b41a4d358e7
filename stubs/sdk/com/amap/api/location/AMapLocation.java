/*
 * Stand-in for AMap location's (1.x) AMapLocation: an android.location.Location with its address.
 * Its extras hold "desc" (the address) and "citycode" ("" here: Android gives no city codes).
 */
package com.amap.api.location;

import android.location.Location;
import android.os.Bundle;

public class AMapLocation extends Location {
    private String address = "";

    public AMapLocation(Location location, String address) {
        super(location);
        this.address = address == null ? "" : address;
        Bundle extras = new Bundle();
        if (location.getExtras() != null) {
            extras.putAll(location.getExtras());
        }
        extras.putString("desc", this.address);
        extras.putString("citycode", "");
        setExtras(extras);
    }

    public String getAddress() {
        return address;
    }
}
