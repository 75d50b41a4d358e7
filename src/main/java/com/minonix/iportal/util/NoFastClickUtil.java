/*
 * Keeps one app-wide last-tap time, so two taps on different buttons within 800 ms also count as
 * fast.
 */
package com.minonix.iportal.util;

/**
 * Drops a second tap that comes too soon after the first.
 */
public class NoFastClickUtil {

    private static final long MIN_DELAY_MS = 800;
    private static long lastClickTime;

    /** True when the previous tap was less than MIN_DELAY_MS ago. */
    public static synchronized boolean isFastDoubleClick() {
        long now = System.currentTimeMillis();
        boolean fast = now - lastClickTime < MIN_DELAY_MS;
        // Updated even for a rejected tap, so taps every 500 ms keep being rejected.
        lastClickTime = now;
        return fast;
    }
}
