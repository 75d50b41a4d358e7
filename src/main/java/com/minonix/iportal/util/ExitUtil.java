/*
 * Ends the user's session. exit runs on the caller's thread: it may drop the user's cached
 * settings, then disconnects XMPP, clears login auth and the current user, and resets
 * MainActivity.isLogin. It then posts the outcome to the main looper, where the progress dialog is
 * dismissed and the listener is told. The listener is read only when that post runs, so it must be
 * set before then.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.minonix.iportal.MainActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.xmpp.XMPPManager;

/**
 * Logs the user out: the portal session, the chat connection and the current user go, and the
 * listener hears when it is done (on the main thread, after a short progress dialog).
 */
public class ExitUtil {

    public interface ExitDoneListener {
        void onDone();

        void onFail();
    }

    private final Activity activity;
    private final String progressText;
    /**
     * May stay null; the dialog is still dismissed, but no one is told the outcome.
     */
    private ExitDoneListener listener;

    public ExitUtil(Activity activity) {
        this(activity, "正在退出...");
    }

    public ExitUtil(Activity activity, String progressText) {
        this.activity = activity;
        this.progressText = progressText;
    }

    public ExitUtil setExitDoneListener(ExitDoneListener listener) {
        this.listener = listener;
        return this;
    }

    /** Logs out and also clears the user's cached settings. */
    public void exitClear(long userId) {
        exit(userId, true);
    }

    /** After a forced log-out: the session goes, the user's cached settings stay for the relogin. */
    public void offlineRelogExitClear(long userId) {
        exit(userId, false);
    }

    private void exit(long userId, boolean clearUserCache) {
        // A finishing activity gets no dialog, because showing a window on an activity that is
        // going away can fail. The null is checked again when the dialog is dismissed.
        final ProgressDialog dialog = activity.isFinishing() ? null
                : ProgressDialog.show(activity, null, progressText);
        boolean done;
        try {
            PreferenceUtil pref = PreferenceUtil.getInstance(activity);
            // Checked before clearCurrentUser below, which would change the id being compared.
            // Only the logged-in user's cache is cleared: an id of 0 or another user's id skips
            // it.
            if (clearUserCache && userId != 0 && userId == SeuMobileUtil.getCurrentUserId()) {
                pref.clearCacheUser();
            }
            XMPPManager.getInstance().disconnect();
            LoginService.getInstance().clearAuth();
            SeuMobileUtil.clearCurrentUser();
            MainActivity.isLogin = false;
            done = true;
        } catch (RuntimeException e) {
            SeuLogUtil.error(e);
            done = false;
        }
        final boolean ok = done;
        // Posting even from the main thread moves the dismissal and the callback until after the
        // current call returns.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (listener == null) {
                return;
            }
            if (ok) {
                listener.onDone();
            } else {
                listener.onFail();
            }
        });
    }
}
