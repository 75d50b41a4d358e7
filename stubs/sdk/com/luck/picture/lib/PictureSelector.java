/*
 * Stand-in for PictureSelector v2's PictureSelector: openGallery hands on to the system picker
 * (ACTION_GET_CONTENT image/*), openCamera to the camera app (MediaStore.ACTION_IMAGE_CAPTURE into
 * a new MediaStore entry, or its small picture when there is none). obtainMultipleResult reads
 * the result intent (data Uri, ClipData, or the camera's picture), copies each picture into the
 * app's own storage and returns them after the pictures passed in selectionData, at most
 * maxSelectNum in all.
 */
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.Fragment;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.SdkVersionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class PictureSelector {
    private static final String TAG = "PictureSelector";

    /** What the last forResult asked for, read back by obtainMultipleResult. */
    static Context sAppContext;
    static List<LocalMedia> sSelection;
    static int sMaxSelectNum = Integer.MAX_VALUE;
    static Uri sCameraUri;

    private final WeakReference<Activity> mActivity;
    private final WeakReference<Fragment> mFragment;

    private PictureSelector(Activity activity, Fragment fragment) {
        mActivity = new WeakReference<>(activity);
        mFragment = new WeakReference<>(fragment);
        sAppContext = activity.getApplicationContext();
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity, null);
    }

    public static PictureSelector create(Fragment fragment) {
        return new PictureSelector(fragment.requireActivity(), fragment);
    }

    /**
     * chooseMode is ignored and only pictures are offered, unlike the library, where it selects
     * images, videos, audio or all.
     */
    public PictureSelectionModel openGallery(int chooseMode) {
        return new PictureSelectionModel(this, false);
    }

    /**
     * Always takes a still picture, while the library records video or audio when chooseMode asks
     * for it.
     */
    public PictureSelectionModel openCamera(int chooseMode) {
        return new PictureSelectionModel(this, true);
    }

    Activity getActivity() {
        return mActivity.get();
    }

    Fragment getFragment() {
        return mFragment.get();
    }

    /**
     * The library only reads the list its picker put in the intent's extras. This stub rebuilds
     * the list from the intent's Uris plus static state left by the last forResult, then clears
     * that state. A second call on the same intent therefore loses the pictures passed in and the
     * camera picture.
     */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<>();
        if (sSelection != null) {
            result.addAll(sSelection);
        }
        List<Uri> uris = new ArrayList<>();
        Bitmap thumbnail = null;
        if (data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    if (clip.getItemAt(i).getUri() != null) {
                        uris.add(clip.getItemAt(i).getUri());
                    }
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            } else if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                thumbnail = (Bitmap) data.getExtras().get("data");
            }
        }
        if (uris.isEmpty() && thumbnail == null && sCameraUri != null) {
            uris.add(sCameraUri);
        }
        Context context = sAppContext;
        for (Uri uri : uris) {
            if (result.size() >= sMaxSelectNum) {
                break;
            }
            LocalMedia media = context == null ? new LocalMedia(uri.toString(), null, null, null) : copy(context, uri);
            if (media != null) {
                result.add(media);
            } else if (uri.equals(sCameraUri)) {
                // the camera wrote nothing (cancelled): drop its empty entry
                context.getContentResolver().delete(uri, null, null);
            }
        }
        if (thumbnail != null && context != null && result.size() < sMaxSelectNum) {
            LocalMedia media = save(context, thumbnail);
            if (media != null) {
                result.add(media);
            }
        }
        sSelection = null;
        sCameraUri = null;
        return result;
    }

    private static File newFile(Context context, String ext) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "pictures");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "IMG_" + System.currentTimeMillis() + "_" + (int) (Math.random() * 10000) + "." + ext);
    }

    private static LocalMedia media(File file, Uri uri, String mimeType) {
        if (SdkVersionUtils.checkedAndroid_Q()) {
            return new LocalMedia(uri.toString(), file.getAbsolutePath(), file.getAbsolutePath(), mimeType);
        }
        return new LocalMedia(file.getAbsolutePath(), file.getAbsolutePath(), null, mimeType);
    }

    /** Copies a picked picture into the app's storage; null when it cannot be read or is empty. */
    private static LocalMedia copy(Context context, Uri uri) {
        String mimeType = context.getContentResolver().getType(uri);
        String ext = mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        File file = newFile(context, ext == null ? "jpg" : ext);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "cannot read " + uri, e);
            file.delete();
            return null;
        }
        if (file.length() == 0) {
            file.delete();
            return null;
        }
        return media(file, "file".equals(uri.getScheme()) ? Uri.fromFile(file) : uri, mimeType == null ? "image/jpeg" : mimeType);
    }

    /** Saves the camera's small picture (when it gave no file) into the app's storage. */
    private static LocalMedia save(Context context, Bitmap bitmap) {
        File file = newFile(context, "jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "cannot save the camera picture", e);
            return null;
        }
        return media(file, Uri.fromFile(file), "image/jpeg");
    }
}
