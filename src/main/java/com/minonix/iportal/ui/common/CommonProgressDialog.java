/*
 * Builds or reuses a ProgressDialog. Each call sets the message, makes the dialog cancellable by
 * the back key only, ties cancelling to the request handle when there is one, and shows it. The
 * returned dialog can be passed in on the next call, so one dialog serves several requests.
 */
package com.minonix.iportal.ui.common;

import android.app.ProgressDialog;
import android.content.Context;

import com.loopj.android.http.RequestHandle;

/**
 * The app's waiting dialogs: a spinner with a message, and a bar for downloads. When a request
 * handle is given, cancelling the dialog (back key) cancels the request.
 */
public class CommonProgressDialog {

    /** Shows a spinner with the message, reusing the given dialog when there is one. */
    public static ProgressDialog createCommonProgressDialog(Context context, ProgressDialog dialog, String message) {
        return createCommonProgressDialog(context, dialog, message, null);
    }

    public static ProgressDialog createCommonProgressDialog(Context context, ProgressDialog dialog, String message,
                                                            final RequestHandle handle) {
        // Only a newly made dialog gets the spinner style; a reused dialog keeps whatever style it
        // had.
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        dialog.setMessage(message);
        // Cancellable, but not by touching outside, so only the back key cancels.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        // Set on every call, so a null handle also clears a listener left by an earlier call on a
        // reused dialog; cancel(true) asks to interrupt a running request.
        dialog.setOnCancelListener(handle == null ? null : d -> handle.cancel(true));
        dialog.show();
        return dialog;
    }

    /** Shows a horizontal bar for a download; the caller sets max and progress as bytes come. */
    public static ProgressDialog createDownloadProgressDialog(Context context, ProgressDialog dialog,
                                                              final RequestHandle handle) {
        if (dialog == null) {
            dialog = new ProgressDialog(context);
        }
        // Set even on a reused dialog, unlike the spinner form, so a dialog last used as a spinner
        // becomes a bar.
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage("正在下载...");
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(handle == null ? null : d -> handle.cancel(true));
        dialog.show();
        return dialog;
    }
}
