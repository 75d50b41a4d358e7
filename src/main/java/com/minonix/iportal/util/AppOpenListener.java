package com.minonix.iportal.util;

/**
 * Told by AppCollectUtil / AppOperationUtil when an app cannot be opened, or is gone.
 */
public interface AppOpenListener {

    void onOpenFailure();

    void onDelete();
}
