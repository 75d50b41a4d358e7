/*
 * Stand-in for fingerprintidentify's FingerprintIdentify: hands on to the system
 * android.hardware.fingerprint.FingerprintManager (API 23 and later; none before). Needs the
 * USE_FINGERPRINT permission.
 */
package com.wei.android.lib.fingerprintidentify;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;

import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint;

@SuppressWarnings("deprecation")
public class FingerprintIdentify {
    private static final String TAG = "FingerprintIdentify";

    private final Context mContext;
    private FingerprintManager mManager;
    private CancellationSignal mCancellationSignal;

    public FingerprintIdentify(Context context) {
        mContext = context;
    }

    /** Only FingerprintManager (Android 6 and later) is used, so this changes nothing here. */
    public void setSupportAndroidL(boolean supportAndroidL) {
    }

    /**
     * Only the system service is looked up, while the library's init also tries vendor fingerprint
     * SDKs, such as Samsung's and Meizu's, when it is absent.
     */
    public void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mManager = (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);
        }
    }

    public boolean isHardwareEnable() {
        try {
            return mManager != null && mManager.isHardwareDetected();
        } catch (SecurityException e) {
            Log.w(TAG, "no fingerprint permission", e);
            return false;
        }
    }

    public boolean isRegisteredFingerprint() {
        try {
            return mManager != null && mManager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            Log.w(TAG, "no fingerprint permission", e);
            return false;
        }
    }

    public boolean isFingerprintEnable() {
        return isHardwareEnable() && isRegisteredFingerprint();
    }

    /** Listens for fingers until one matches or maxAvailableTimes have not matched. */
    public void startIdentify(final int maxAvailableTimes, final BaseFingerprint.IdentifyListener listener) {
        if (!isFingerprintEnable()) {
            listener.onFailed(false);
            return;
        }
        cancelIdentify();
        final CancellationSignal signal = new CancellationSignal();
        mCancellationSignal = signal;
        mManager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            private int mFailed;

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                finish(signal);
                listener.onSucceed();
            }

            @Override
            public void onAuthenticationFailed() {
                mFailed++;
                if (mFailed < maxAvailableTimes) {
                    listener.onNotMatch(maxAvailableTimes - mFailed);
                } else {
                    signal.cancel();
                    finish(signal);
                    listener.onFailed(false);
                }
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (signal.isCanceled() || errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                    return;
                }
                finish(signal);
                boolean locked = errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                        || errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT;
                if (locked && mFailed == 0) {
                    listener.onStartFailedByDeviceLocked();
                } else {
                    listener.onFailed(locked);
                }
            }
        }, null);
    }

    public void cancelIdentify() {
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    private void finish(CancellationSignal signal) {
        if (mCancellationSignal == signal) {
            mCancellationSignal = null;
        }
    }
}
