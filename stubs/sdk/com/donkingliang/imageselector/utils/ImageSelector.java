/*
 * Stand-in for donkingliang ImageSelector's ImageSelector: start() opens ImageSelectorActivity,
 * which hands on to the system picker (and camera app) and returns the chosen pictures as files in
 * the app's storage: result extra SELECT_RESULT, an ArrayList<String> of paths.
 * ImageSelectorActivity must be declared in the app's manifest.
 */
package com.donkingliang.imageselector.utils;

import android.app.Activity;
import android.content.Intent;

import com.donkingliang.imageselector.ImageSelectorActivity;

public class ImageSelector {
    public static final String SELECT_RESULT = "select_result";

    public static ImageSelectorBuilder builder() {
        return new ImageSelectorBuilder();
    }

    public static class ImageSelectorBuilder {
        private boolean mUseCamera = true;
        private boolean mSingle;

        private ImageSelectorBuilder() {
        }

        /** Offers the camera app beside the picker. */
        public ImageSelectorBuilder useCamera(boolean useCamera) {
            mUseCamera = useCamera;
            return this;
        }

        public ImageSelectorBuilder setSingle(boolean single) {
            mSingle = single;
            return this;
        }

        /** The system picker shows its own previews. */
        public ImageSelectorBuilder canPreview(boolean canPreview) {
            // The argument is ignored in this stub, unlike the library, where false turns off its
            // own preview screen.
            return this;
        }

        public void start(Activity activity, int requestCode) {
            Intent intent = new Intent(activity, ImageSelectorActivity.class);
            intent.putExtra(ImageSelectorActivity.EXTRA_USE_CAMERA, mUseCamera);
            intent.putExtra(ImageSelectorActivity.EXTRA_SINGLE, mSingle);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
