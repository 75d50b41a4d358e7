/*
 * Compares the SHA-1 of the installed package's first signing certificate with SIGN_SHA1 and
 * finishes the given activity when they differ. certificateSha1 picks where to read the signers
 * from by API level. It returns an empty string on any lookup failure, and that never equals a
 * non-empty setting, so an unreadable certificate also closes the activity. Nothing runs while
 * SIGN_SHA1 is null or empty.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks that the APK is signed with the expected certificate.
 */
public class SignUtil {

    /** SHA-1 (hex, any case) of the release signing certificate; empty: no check is made. */
    public static String SIGN_SHA1 = "";

    /** Closes the activity when the APK's certificate is not the configured one. */
    public static void CheckSign(Activity activity) {
        if (SIGN_SHA1 == null || SIGN_SHA1.length() == 0) {
            return;
        }
        String actual = certificateSha1(activity);
        // Colons are dropped and case is ignored, so a setting of AB:CD matches a digest of abcd.
        if (!SIGN_SHA1.replace(":", "").equalsIgnoreCase(actual)) {
            ToastUtil.show("应用签名校验失败，请从官方渠道下载");
            activity.finish();
        }
    }

    @SuppressWarnings("deprecation")
    private static String certificateSha1(Activity activity) {
        try {
            PackageManager pm = activity.getPackageManager();
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
            } else {
                PackageInfo info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
                signatures = info.signatures;
            }
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            // Only the first signer is hashed; any further signers are ignored.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            return MdUtil.toHex(digest);
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            SeuLogUtil.error(e);
            return "";
        }
    }
}
