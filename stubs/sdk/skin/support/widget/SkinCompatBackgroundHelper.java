/*
 * Stand-in for skin-support's SkinCompatBackgroundHelper: remembers a view's background resource
 * (android:background or setBackgroundResource) and, on applySkin(), sets it again, taking a
 * colour resource through SkinCompatResources so a user skin colour replaces it.
 */
package skin.support.widget;

import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import skin.support.content.res.SkinCompatResources;

public class SkinCompatBackgroundHelper {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final View mView;
    private int mBackgroundResId;

    public SkinCompatBackgroundHelper(View view) {
        mView = view;
    }

    /**
     * Only a background written on the tag itself is read: defStyleAttr is ignored, so a
     * background that comes from a style or theme is not tracked, whereas the library reads it
     * through styled attributes.
     */
    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        if (attrs != null) {
            mBackgroundResId = attrs.getAttributeResourceValue(ANDROID_NS, "background", 0);
        }
        applySkin();
    }

    public void onSetBackgroundResource(int resId) {
        mBackgroundResId = resId;
        applySkin();
    }

    public void applySkin() {
        if (mBackgroundResId == 0) {
            return;
        }
        if ("color".equals(mView.getResources().getResourceTypeName(mBackgroundResId))) {
            mView.setBackgroundColor(SkinCompatResources.getColor(mView.getContext(), mBackgroundResId));
        } else {
            mView.setBackground(ContextCompat.getDrawable(mView.getContext(), mBackgroundResId));
        }
    }
}
