/*
 * Each confirm overload adapts its callback type into a click listener for OK and hands it to
 * show, which builds and shows an AlertDialog. Only the AlertDialogConfirmListener overloads pass
 * a cancel action; the others pass null, so cancelling them only dismisses the dialog.
 */
package com.minonix.iportal.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.minonix.iportal.app.contact.IClickCallback;
import com.minonix.iportal.news.DialogCallBack;

/**
 * Confirm dialogs with an OK and a cancel button. The String[] forms are
 * {message, title, OK text, cancel text}; missing or empty entries take the defaults.
 */
public class AlertDialogUtil {

    /** Called on OK. */
    public interface Listener {
        void onSuc();
    }

    /** Called on OK. */
    public interface SOnClickListener {
        void onPositiveButtonClick();
    }

    public static void confirm(Context context, final AlertDialogConfirmListener listener, boolean cancelable, String[] texts) {
        // listener::onCancel becomes the cancel action, run both by the cancel button and, when
        // cancelable, by dismissing with the back key.
        show(context, texts, cancelable, (dialog, which) -> listener.onConfirm(), listener::onCancel);
    }

    public static void confirm(Context context, AlertDialogConfirmListener listener, String[] texts) {
        // The shorter forms always make the dialog cancelable.
        confirm(context, listener, true, texts);
    }

    public static void confirm(Context context, AlertDialogConfirmListener listener, String message) {
        confirm(context, listener, true, new String[]{message});
    }

    public static void confirm(Context context, DialogInterface.OnClickListener listener, String message) {
        show(context, new String[]{message}, true, listener, null);
    }

    public static void confirm(Context context, final Listener listener, String message) {
        show(context, new String[]{message}, true, (dialog, which) -> listener.onSuc(), null);
    }

    public static void confirm(Context context, final SOnClickListener listener, String[] texts) {
        show(context, texts, true, (dialog, which) -> listener.onPositiveButtonClick(), null);
    }

    public static void confirm(Context context, final IClickCallback callback, String[] texts) {
        show(context, texts, true, (dialog, which) -> callback.callback(), null);
    }

    public static void confirm(Context context, final DialogCallBack callBack, String message) {
        show(context, new String[]{message}, true, (dialog, which) -> callBack.doWork(), null);
    }

    private static void show(Context context, String[] texts, boolean cancelable,
                             DialogInterface.OnClickListener onOk, final Runnable onCancel) {
        // The message defaults to empty; a missing title leaves the dialog without one; OK and
        // cancel get the default labels.
        String message = text(texts, 0, "");
        String title = text(texts, 1, null);
        String ok = text(texts, 2, "确定");
        String cancel = text(texts, 3, "取消");
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(ok, onOk)
                .setNegativeButton(cancel, (dialog, which) -> {
                    // The cancel button always dismisses; this check covers the overloads that
                    // have no cancel action.
                    if (onCancel != null) {
                        onCancel.run();
                    }
                });
        if (title != null) {
            builder.setTitle(title);
        }
        // Registered only when there is a cancel action, so a back-key dismissal of the other
        // forms calls nothing.
        if (onCancel != null) {
            builder.setOnCancelListener(dialog -> onCancel.run());
        }
        builder.show();
    }

    private static String text(String[] texts, int index, String def) {
        // Example: {"Delete?", ""} gives the message "Delete?", and because entry 1 is empty the
        // title falls back to null.
        if (texts == null || texts.length <= index || texts[index] == null || texts[index].length() == 0) {
            return def;
        }
        return texts[index];
    }
}
