/*
 * A single no-argument hook that callers implement, usually as a lambda.
 */
package com.minonix.iportal.app.contact;

/** Called when the user confirms a dialog (AlertDialogUtil.confirm). */
public interface IClickCallback {
    void callback();
}
