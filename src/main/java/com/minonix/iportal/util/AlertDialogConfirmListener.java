/*
 * Callback pair for a confirm dialog; onConfirm must be implemented, and overriding onCancel is
 * optional.
 */
package com.minonix.iportal.util;

/**
 * Answer of an AlertDialogUtil confirm dialog.
 */
public abstract class AlertDialogConfirmListener {

    public abstract void onConfirm();

    public void onCancel() {
    }
}
