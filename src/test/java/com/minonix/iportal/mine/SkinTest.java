/*
 * Checks that choosing a preset or a custom colour in the skin screens changes what
 * SkinCompatResources returns for the app's colour resources, and that the choice is remembered
 * for the skin screen. ChangeSkinActivity and SkinUserDefinedActivity are launched through
 * AppHost, and the ColorPicker views are driven with synthetic touches. The skin state lives in
 * the skin library's singletons and outlasts a test. That is why tearDown waits for the progress
 * dialog to close and then resets the skin name and user colours.
 */
package com.minonix.iportal.mine;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.minonix.iportal.AppHost;
import com.minonix.iportal.R;
import com.minonix.iportal.ui.ColorPicker;
import com.minonix.iportal.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import skin.support.content.res.SkinCompatResources;
import skin.support.content.res.SkinCompatUserThemeManager;
import skin.support.utils.SkinPreference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Preset and custom skins kept by the skin support. */
@RunWith(RobolectricTestRunner.class)
public class SkinTest {
    private AppHost host;
    private Context app;

    @Before
    public void setUp() {
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // the screens close their "换肤中..." dialog from a thread a second later: let it close here
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), 3000);
        // back to the default skin for the tests after
        SkinPreference.getInstance().setSkinName("");
        // The user theme colours for primaryColor and red are rewritten and applied, which undoes
        // the colours a custom-skin test saved.
        SkinCompatUserThemeManager.get().addColorState(R.color.primaryColor, "#1e88e5");
        SkinCompatUserThemeManager.get().addColorState(R.color.red, "#e53935");
        SkinCompatUserThemeManager.get().apply();
    }

    /**
     * Resolves a colour through the skin library, so the result follows the active skin rather
     * than the raw resource.
     */
    private static int skinColor(Context context, int res) {
        return SkinCompatResources.getColor(context, res);
    }

    @Test
    public void presetSkinBecomesThePrimaryColour() {
        Activity skins = host.launch(ChangeSkinActivity.class);
        skins.findViewById(R.id.image_red).performClick();
        int red = ContextCompat.getColor(app, R.color.actionbar_bg_red);
        // The red preset must make primaryColor resolve to actionbar_bg_red, store #e53935 as the
        // skin name, move the check mark from default to red, and set isChangeSkin.
        assertEquals(red, skinColor(app, R.color.primaryColor));
        assertEquals("#e53935", SkinPreference.getInstance().getSkinName());
        assertEquals(View.VISIBLE, skins.findViewById(R.id.choose_red).getVisibility());
        assertEquals(View.GONE, skins.findViewById(R.id.choose_default).getVisibility());
        assertTrue(PreferenceUtil.getInstance(app).queryPersistSysBoolean("isChangeSkin"));
    }

    /**
     * Taps the picker on its vertical middle, at the given fraction of its width, as a down and an
     * up 10 ms apart. For example, 0.55 on a 1000 px wide picker gives x = 550.
     */
    private static void touch(ColorPicker picker, float fraction) {
        long t = SystemClock.uptimeMillis();
        float x = picker.getWidth() * fraction;
        float y = picker.getHeight() / 2f;
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void customColourIsReadBackThroughTheSkin() {
        Activity defined = host.launch(SkinUserDefinedActivity.class);
        ColorPicker hue = defined.findViewById(R.id.color_picker);
        ColorPicker shade = defined.findViewById(R.id.picker);
        // The hue picker is touched before the shade picker, and the shade picker's colour is the
        // one saved. It must differ from the default primaryColor, or the checks below would prove
        // nothing.
        touch(hue, 0.55f);
        touch(shade, 0.7f);
        int picked = shade.getColor();
        assertNotEquals(ContextCompat.getColor(app, R.color.primaryColor), picked);
        // The title's right text saves the colour. primaryColor and red must then both resolve to
        // it, and SKIN_COLOR must be "1".
        defined.findViewById(R.id.title_rightTv).performClick();

        assertEquals(picked, skinColor(app, R.color.primaryColor));
        assertEquals(picked, skinColor(app, R.color.red));
        assertEquals("1", PreferenceUtil.getInstance(app).queryPersistSysString("SKIN_COLOR"));

        // Reopening the preset screen must mark the custom entry as chosen instead of the default.
        Activity skins = host.launch(ChangeSkinActivity.class);
        assertEquals(View.VISIBLE, skins.findViewById(R.id.choose_defined).getVisibility());
        assertEquals(View.GONE, skins.findViewById(R.id.choose_default).getVisibility());
    }
}
