/*
 * Has one no-argument method, so a lambda can implement it.
 */
package com.minonix.iportal.util;

/** Called when a check (such as SeuMobileUtil.checkNet) lets the work go on. */
public interface SuccessCallback {
    void onCallback();
}
