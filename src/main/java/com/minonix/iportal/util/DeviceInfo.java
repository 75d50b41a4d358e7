/*
 * Static holder of screen sizes in pixels, read from anywhere; each field stays zero until
 * something assigns it.
 */
package com.minonix.iportal.util;

/**
 * Screen sizes in px, filled by the base activities when one is created.
 */
public class DeviceInfo {
    public static int screenWidth;
    public static int screenHeight;
    /** Screen height less 25dp for the status bar. */
    public static int displayHeight;
    public static int statusHeight;
}
