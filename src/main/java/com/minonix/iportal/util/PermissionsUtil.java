/*
 * Checks runtime permissions in groups (start-up, location, camera). Each check either calls back
 * at once or starts the system request with the group's request code, leaving the outcome to the
 * activity. Only permissions not yet granted are requested, so a repeated check asks just for what
 * is missing. checkPermissionsIsAllGranted only reports and never prompts.
 */
package com.minonix.iportal.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions. A check calls back at once when everything is granted; otherwise it asks
 * for the missing ones and the activity's onRequestPermissionsResult goes on.
 */
public class PermissionsUtil {

    /**
     * The activity's onRequestPermissionsResult tells the groups apart by these codes.
     */
    public static final int REQUEST_DANGEROUS_PERMISSIONS = 1001;
    public static final int REQUEST_LOCATION_PERMISSIONS = 1002;
    public static final int REQUEST_CAMERA_PERMISSIONS = 1003;

    /** Called when the permissions are granted. */
    public interface GrantedCallback {
        void onGranted();
    }

    /** Gets the permissions still denied (empty when all are granted). */
    public interface DeniedCallback {
        void onResult(List<String> denied);
    }

    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    /** What the app needs to start: phone state and, up to Android 12, storage. */
    private static String[] startPermissions() {
        // Built on each call because the storage entries depend on the running version: API 32
        // gives three permissions, API 33 only READ_PHONE_STATE.
        List<String> list = new ArrayList<>();
        list.add(Manifest.permission.READ_PHONE_STATE);
        // from Android 13 these are no longer granted and the app's own folders need none
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        return list.toArray(new String[0]);
    }

    public static void checkXPermissions(Activity activity, GrantedCallback callback) {
        check(activity, startPermissions(), REQUEST_DANGEROUS_PERMISSIONS, callback);
    }

    public static void checkPermissionsIsAllGranted(Activity activity, DeniedCallback callback) {
        callback.onResult(denied(activity, startPermissions()));
    }

    public static void checkLocationPermissions(Activity activity, GrantedCallback callback) {
        check(activity, LOCATION, REQUEST_LOCATION_PERMISSIONS, callback);
    }

    public static void checkCarmPermissions(Activity activity, GrantedCallback callback) {
        check(activity, CAMERA, REQUEST_CAMERA_PERMISSIONS, callback);
    }

    private static void check(Activity activity, String[] permissions, int requestCode, GrantedCallback callback) {
        List<String> missing = denied(activity, permissions);
        if (missing.isEmpty()) {
            // Runs synchronously on the calling thread; when a request is made instead, it is
            // never called from here.
            callback.onGranted();
        } else {
            // If coarse location is granted but fine location is not, only ACCESS_FINE_LOCATION is
            // asked for.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
    }

    private static List<String> denied(Activity activity, String[] permissions) {
        List<String> list = new ArrayList<>();
        for (String permission : permissions) {
            // A plain check with no prompt; any result other than PERMISSION_GRANTED counts as
            // denied.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                list.add(permission);
            }
        }
        return list;
    }
}
