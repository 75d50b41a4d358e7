/*
 * A one-method callback that lets a dialog helper run the caller's code.
 */
package com.minonix.iportal.news;

/** Called when the user confirms a dialog (AlertDialogUtil.confirm). */
public interface DialogCallBack {
    void doWork();
}
