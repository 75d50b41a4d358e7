/*
 * Stand-in for skin-support's SkinCompatActivity: an AppCompatActivity that registers with
 * SkinCompatManager while alive and, when the skin changes, calls applySkin() on every
 * SkinCompatSupportable view in its window.
 */
package skin.support.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import skin.support.SkinCompatManager;
import skin.support.widget.SkinCompatSupportable;

public class SkinCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SkinCompatManager manager = SkinCompatManager.getInstance();
        if (manager != null) {
            manager.addObserver(this);
        }
    }

    @Override
    protected void onDestroy() {
        SkinCompatManager manager = SkinCompatManager.getInstance();
        if (manager != null) {
            manager.deleteObserver(this);
        }
        super.onDestroy();
    }

    /** Called by SkinCompatManager when the skin changes. */
    public void updateSkin() {
        if (getWindow() != null && getWindow().peekDecorView() != null) {
            applySkin(getWindow().getDecorView());
        }
    }

    private static void applySkin(View view) {
        if (view instanceof SkinCompatSupportable) {
            ((SkinCompatSupportable) view).applySkin();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applySkin(group.getChildAt(i));
            }
        }
    }
}
