/*
 * Describes the current connection as short display labels. getCurrentNetworkType classifies the
 * active network by transport and, for mobile data, by radio subtype into a generation.
 * getWifiName gives the name of the current Wi-Fi network. Both read system services on each call
 * and keep no state.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Texts about the current connection for the network card of the home page.
 */
public class NetWorkUtil {

    /** "WIFI", "2G", "3G", "4G", "5G", "移动网络" or "无网络". */
    @SuppressWarnings("deprecation")
    public static String getCurrentNetworkType(Context context) {
        // Unlike NetWorkHelper, a null context is not handled here.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "无网络";
        }
        // Any other transport, such as ethernet, falls to the subtype switch and usually lands on
        // the generic label.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // Subtypes are grouped by radio generation; e.g. NETWORK_TYPE_HSPAP counts as 3G, and any
        // subtype not listed, including unknown, gives "移动网络".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "移动网络";
        }
    }

    /** The SSID without quotes, or "" when not on Wi-Fi. */
    @SuppressWarnings("deprecation")
    public static String getWifiName(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        // The platform reports "<unknown ssid>" when no Wi-Fi is connected or the name is
        // withheld; that is mapped to "" like missing info.
        if (info == null || info.getSSID() == null || "<unknown ssid>".equals(info.getSSID())) {
            return "";
        }
        // A UTF-8 SSID arrives wrapped in double quotes, so "\"Lab\"" becomes Lab; every quote is
        // removed, including any inside the name.
        return info.getSSID().replace("\"", "");
    }
}
