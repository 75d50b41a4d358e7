/*
 * Stand-in for fingerprintidentify's BaseFingerprint: here only the listener type that
 * FingerprintIdentify.startIdentify reports to.
 */
package com.wei.android.lib.fingerprintidentify.base;

public abstract class BaseFingerprint {

    public interface IdentifyListener {
        void onSucceed();

        /** A finger that does not match; availableTimes tries are left. */
        void onNotMatch(int availableTimes);

        /** No tries left, or the sensor failed; isDeviceLocked when the system locked it out. */
        void onFailed(boolean isDeviceLocked);

        /** The sensor is locked out (too many failures) and identifying could not start. */
        void onStartFailedByDeviceLocked();
    }
}
