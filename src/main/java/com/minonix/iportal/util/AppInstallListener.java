package com.minonix.iportal.util;

/**
 * Told by AppOperationUtil when an app it installs (or updates) is ready, or could not be.
 */
public abstract class AppInstallListener {

    public abstract void onInstallSuccess();

    /** Subclasses call super first: the failure is logged here. */
    public void onInstallFailure() {
        SeuLogUtil.error("AppInstallListener", "app install failed");
    }
}
