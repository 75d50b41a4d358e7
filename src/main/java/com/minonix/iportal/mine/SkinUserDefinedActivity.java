/*
 * Lets the user pick a custom theme color with two horizontal ColorPickers and apply it through
 * the skin-support library. The first picker sets the second picker's range from black to the
 * chosen hue. The second picker's color is previewed on the home icon and the header and kept in
 * usecolor. Tapping the right title text calls changeSkinColor, which stores the color as the skin
 * name and as the primaryColor and red color states, applies them, and dismisses the progress
 * dialog a second later. On open, the home icon is tinted with the saved skin name, or with
 * primaryColor if none is saved.
 */
package com.minonix.iportal.mine;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.ui.ColorPicker;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import skin.support.content.res.SkinCompatUserThemeManager;
import skin.support.utils.SkinPreference;

public class SkinUserDefinedActivity extends SudyActivity {

    private ImageView image_home;
    private LinearLayout skin_head_layout;

    private String currentSkinName;


    /**
     * Zero means no color has been picked yet; in that case changeSkinColor only closes the
     * dialog.
     */
    private int usecolor = 0;//当前颜色

    private ProgressDialog changeSkinDialog;

    @Override
    protected void setRootView() {
        super.setRootView();
        this.setContentView(R.layout.activity_skin_user_defined);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        this.setTitleName("自选颜色");
        this.setTitleBack(true, R.drawable.nav_back_black);
        this.setTitleRightText("使用");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_rightTv:
                changeSkinColor();
                break;
        }
    }

    private void changeSkinColor() {
        // Both branches below dismiss this dialog.
        changeSkinDialog = CommonProgressDialog.createCommonProgressDialog(this, changeSkinDialog, "换肤中...");
        if (usecolor != 0) {//将当前颜色保存
            PreferenceUtil.getInstance(this.activity).savePersistSys("SKIN_COLOR", "1");
            // toHexString of an ARGB int with full alpha gives eight hex digits, and substring(2)
            // drops the alpha pair. For example, 0xFF3366CC becomes "ff3366cc" and then "#3366cc".
            // onCreate parses this skin name with Color.parseColor.
            SkinPreference.getInstance().setSkinName("#" + Integer.toHexString(usecolor).substring(2));
            SkinCompatUserThemeManager.get().addColorState(R.color.primaryColor, "#" + Integer.toHexString(usecolor).substring(2));
            SkinCompatUserThemeManager.get().addColorState(R.color.red, "#" + Integer.toHexString(usecolor).substring(2));
            SkinCompatUserThemeManager.get().apply();

            // Waits one second on a background thread so the dialog stays visible, then dismisses
            // it and posts the success toast to the UI thread.
            new Thread(() -> {
                try {
                    Thread.sleep(1000);
                    if (changeSkinDialog != null && changeSkinDialog.isShowing()) {
                        changeSkinDialog.dismiss();
                    }
                    runOnUiThread(() -> {
                        ToastUtil.show("换肤成功");
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }).start();

        } else {
            if (changeSkinDialog != null && changeSkinDialog.isShowing()) {
                changeSkinDialog.dismiss();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<String, Object> eventExtra = new HashMap<String, Object>();
        eventExtra.put("className", "SkinUserDefinedActivity");//第几个activity
        eventExtra.put("eventId", "skinDefine");//事件名称
        eventExtra.put("value", "自定义主题");

        MobclickAgent.onEventObject(this, "skinDefine", eventExtra);
        image_home = (ImageView) findViewById(R.id.home);

        skin_head_layout = (LinearLayout) findViewById(R.id.skin_head_layout);
        currentSkinName = SkinPreference.getInstance().getSkinName();
        // A null or empty skin name means no custom color is saved, so the default primaryColor
        // tint is used.
        if (currentSkinName != null && currentSkinName.length() != 0) {
            image_home.setColorFilter(Color.parseColor(currentSkinName));
        } else {
            image_home.setColorFilter(getResources().getColor(R.color.primaryColor));
        }
        initViews();
    }


    private void initViews() {

        final ColorPicker color_picker = findViewById(R.id.color_picker);
        color_picker.setOrientation(ColorPicker.Orientation.HORIZONTAL);
        final ColorPicker sencondPicker = (ColorPicker) findViewById(R.id.picker);
        sencondPicker.setOrientation(ColorPicker.Orientation.HORIZONTAL);

        color_picker.setOnColorPickerChangeListener(new ColorPicker.OnColorPickerChangeListener() {
            @Override
            public void onColorChanged(ColorPicker picker, int color) {
                // Rebuilds the second picker's gradient from black to the hue chosen in the first,
                // so the second picker selects a shade of it.
                sencondPicker.setColors(Color.BLACK, color);
            }

            @Override
            public void onStartTrackingTouch(ColorPicker picker) {

            }

            @Override
            public void onStopTrackingTouch(ColorPicker picker) {

            }
        });

        sencondPicker.setOnColorPickerChangeListener(new ColorPicker.OnColorPickerChangeListener() {
            @Override
            public void onColorChanged(ColorPicker picker, int color) {
                // A live preview only; the color is applied when the right title text is tapped.
                image_home.setColorFilter(color);
                skin_head_layout.setBackgroundColor(color);
                usecolor = color;

            }

            @Override
            public void onStartTrackingTouch(ColorPicker picker) {

            }

            @Override
            public void onStopTrackingTouch(ColorPicker picker) {

            }
        });
    }


}
