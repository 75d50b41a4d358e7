/*
 * Shows preset theme colors plus a custom-theme entry and applies the chosen color across the app.
 * Each preset listener turns a color resource into a "#rrggbb" string and hands it to changeSkin.
 * changeSkin stores that string as the skin name, applies it to the primaryColor resource through
 * the skin support library, writes SKIN_COLOR as "9" and posts ChangeSkinEvent. checkChooseSkin
 * then reads SKIN_COLOR and the stored skin name to decide which check mark to show, with "1"
 * meaning the custom theme. The two seu swatches and their marks exist only when Urls.TargetType
 * is 201, and every use of them is guarded by that same test.
 */
package com.minonix.iportal.mine;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.event.ChangeSkinEvent;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import skin.support.content.res.SkinCompatUserThemeManager;
import skin.support.utils.SkinPreference;

public class ChangeSkinActivity extends SudyActivity {
    /**
     * Tappable color swatches; seu_green and seu_yellow stay null unless TargetType is 201.
     */
    private ImageView image_default, image_sky_blue, image_red, image_green,
            image_blue, defined, seu_green, seu_yellow;
    private ProgressDialog changeSkinDialog;

    /**
     * Check marks over the swatches; after checkChooseSkin runs, at most one of them is visible.
     */
    private ImageView choose_default, choose_red, choose_green, choose_blue,
            choose_sky_blue, choose_defined, choose_seu_green, choose_seu_yellow;


    @Override
    protected void setRootView() {
        super.setRootView();
        // Build 201 uses its own layout, which must contain the seu swatch and mark ids looked up
        // in onCreate.
        if (Urls.TargetType == 201)
            setContentView(R.layout.activity_seu_change_skin);
        else
            setContentView(R.layout.activity_change_skin);

    }


    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName("个性换肤");
        setTitleBack(true, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //友盟自定义事件统计
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("className", "ChangeSkinActivity");
        map.put("eventId", "changeSkin");
        map.put("value", "切换主题");
        MobclickAgent.onEventObject(ChangeSkinActivity.this, "changeSkin", map);

        image_default = (ImageView) findViewById(R.id.image_default);
        image_sky_blue = (ImageView) findViewById(R.id.image_sky_blue);
        image_red = (ImageView) findViewById(R.id.image_red);

        image_green = (ImageView) findViewById(R.id.image_green);

        image_blue = (ImageView) findViewById(R.id.image_blue);

        // Only looked up on build 201; elsewhere these views are never touched, so the other
        // layout need not contain them.
        if (Urls.TargetType == 201) {
            seu_green = (ImageView) findViewById(R.id.image_seu_green);
            seu_yellow = (ImageView) findViewById(R.id.image_seu_yellow);

            seu_green.setOnClickListener(seuGreenListener);
            seu_yellow.setOnClickListener(seuYellowListener);

            choose_seu_green = (ImageView) findViewById(R.id.choose_seu_green);
            choose_seu_yellow = (ImageView) findViewById(R.id.choose_seu_yellow);

        }
        image_default.setOnClickListener(defaultListener);
        image_sky_blue.setOnClickListener(skyblueListener);
        image_red.setOnClickListener(redListener);
        image_green.setOnClickListener(greenListener);
        image_blue.setOnClickListener(blueListener);

        choose_default = (ImageView) findViewById(R.id.choose_default);
        choose_red = (ImageView) findViewById(R.id.choose_red);
        choose_green = (ImageView) findViewById(R.id.choose_green);
        choose_blue = (ImageView) findViewById(R.id.choose_blue);
        choose_sky_blue = (ImageView) findViewById(R.id.choose_sky);

        choose_defined = (ImageView) findViewById(R.id.choose_defined);

        defined = (ImageView) findViewById(R.id.defined);

        defined.setOnClickListener(definedListener);
        // Runs after every mark is bound, since it sets the visibility of each of them.
        checkChooseSkin();

    }

    /**
     * Re-reads SKIN_COLOR each time the screen comes back to the front, for instance on return
     * from SkinUserDefinedActivity, and switches to the custom mark when it is "1". Any other
     * value leaves the marks as checkChooseSkin last set them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String skinColor = PreferenceUtil.getInstance(activity)
                .queryPersistSysString("SKIN_COLOR");
        if (skinColor != null && skinColor.equals("1")) {
            choose_green.setVisibility(View.GONE);
            choose_default.setVisibility(View.GONE);
            choose_blue.setVisibility(View.GONE);
            choose_sky_blue.setVisibility(View.GONE);
            choose_red.setVisibility(View.GONE);
            if (Urls.TargetType == 201) {
                choose_seu_yellow.setVisibility(View.GONE);
                choose_seu_green.setVisibility(View.GONE);
            }
            choose_defined.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Builds the skin name from a color resource. For an opaque color toHexString gives eight
     * lowercase digits with alpha first, and substring(2) drops the alpha; for example 0xFF1A2B3C
     * gives "ff1a2b3c" and then "#1a2b3c". An alpha with a leading zero digit gives a shorter
     * string, so these colors must be opaque. checkChooseSkin rebuilds the same strings to compare
     * against.
     */
    private View.OnClickListener defaultListener = view -> changeSkin("#" + Integer.toHexString(getResources().getColor(R.color.colorPrimary)).substring(2));

    private View.OnClickListener seuGreenListener = view -> changeSkin("#" + Integer.toHexString(getResources().getColor(R.color.seu_green)).substring(2));

    private View.OnClickListener seuYellowListener = view -> changeSkin("#" + Integer.toHexString(getResources().getColor(R.color.seu_yellow)).substring(2));

    private View.OnClickListener redListener = view -> changeSkin("#" + Integer.toHexString(getResources().getColor(R.color.actionbar_bg_red)).substring(2));

    private View.OnClickListener greenListener = view -> changeSkin("#" + Integer.toHexString(getResources().getColor(R.color.actionbar_bg_green)).substring(2));

    private View.OnClickListener skyblueListener = view -> changeSkin("#" + Integer.toHexString(getResources().getColor(R.color.actionbar_bg_sky_blue)).substring(2));

    private View.OnClickListener blueListener = view -> changeSkin("#" + Integer.toHexString(getResources().getColor(R.color.actionbar_bg_blue)).substring(2));

    /**
     * Applies a preset color. The name is stored in SkinPreference and registered for primaryColor
     * before apply(), so the applied theme carries the new color. SKIN_COLOR is set to "9" before
     * checkChooseSkin, so a custom theme chosen earlier ("1") no longer wins and the preset's mark
     * is shown instead.
     */
    private void changeSkin(String skinName) {

        changeSkinDialog = CommonProgressDialog.createCommonProgressDialog(ChangeSkinActivity.this, changeSkinDialog, "换肤中...");


        PreferenceUtil.getInstance(activity).savePersistSys("isChangeSkin", true);
        // 保存皮肤的名字
        SkinPreference.getInstance().setSkinName(skinName);

        SkinCompatUserThemeManager.get().addColorState(R.color.primaryColor, skinName);
        SkinCompatUserThemeManager.get().apply();
        PreferenceUtil.getInstance(activity).savePersistSys("SKIN_COLOR", "9");

        checkChooseSkin();

        // Keeps the progress dialog up for one second on a worker thread, then dismisses it if it
        // is still showing.
        new Thread(()->{
            try {
                Thread.sleep(1000);

                if (changeSkinDialog != null && changeSkinDialog.isShowing()) {
                    changeSkinDialog.dismiss();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();

        // The toast and the event are issued at once; they do not wait for the one-second dialog
        // delay.
        ToastUtil.show("换肤成功");

        // Subscribers to ChangeSkinEvent on the default EventBus hear of the change only after the
        // new theme has been applied.
        EventBus.getDefault().post(new ChangeSkinEvent());
    }

    /**
     * Opens the custom-theme editor; the mark is updated in onResume when the user returns.
     */
    private View.OnClickListener definedListener = view -> startActivity(new Intent(ChangeSkinActivity.this, SkinUserDefinedActivity.class));

    // 根据当前皮肤显示对应的选中标记
    private void checkChooseSkin() {
        // Reads the SKIN_COLOR key that changeSkin writes. "1" means the custom theme; any other
        // value, or none, falls through to matching the stored skin name.
        String skinColor = PreferenceUtil.getInstance(activity).queryPersistSysString("SKIN_COLOR");
        if (skinColor != null && skinColor.equals("1")) {
            //使用自定义皮肤的时候
            choose_green.setVisibility(View.GONE);
            choose_default.setVisibility(View.GONE);
            choose_blue.setVisibility(View.GONE);
            choose_sky_blue.setVisibility(View.GONE);
            choose_red.setVisibility(View.GONE);
            if (Urls.TargetType == 201) {
                choose_seu_yellow.setVisibility(View.GONE);
                choose_seu_green.setVisibility(View.GONE);
            }

            choose_defined.setVisibility(View.VISIBLE);
        } else {

            // Compares the stored name with each preset string in the order blue, red, sky blue,
            // green, seu green, seu yellow, and the first match wins. If two resources share a
            // color, the earlier mark is always shown. colorPrimary has no branch of its own.
            String skinName = SkinPreference.getInstance().getSkinName();
            if (skinName.equals("#" + Integer.toHexString(getResources().getColor(R.color.actionbar_bg_blue)).substring(2))) {
                choose_blue.setVisibility(View.VISIBLE);

                choose_default.setVisibility(View.GONE);

                choose_green.setVisibility(View.GONE);

                choose_sky_blue.setVisibility(View.GONE);

                choose_red.setVisibility(View.GONE);

                choose_defined.setVisibility(View.GONE);
                if (Urls.TargetType == 201) {
                    choose_seu_yellow.setVisibility(View.GONE);
                    choose_seu_green.setVisibility(View.GONE);
                }
            } else if (skinName.equals("#" + Integer.toHexString(getResources().getColor(R.color.actionbar_bg_red)).substring(2))) {
                choose_red.setVisibility(View.VISIBLE);

                choose_default.setVisibility(View.GONE);

                choose_green.setVisibility(View.GONE);

                choose_sky_blue.setVisibility(View.GONE);

                choose_blue.setVisibility(View.GONE);

                choose_defined.setVisibility(View.GONE);
                if (Urls.TargetType == 201) {
                    choose_seu_yellow.setVisibility(View.GONE);
                    choose_seu_green.setVisibility(View.GONE);
                }
            } else if (skinName.equals("#" + Integer.toHexString(getResources().getColor(R.color.actionbar_bg_sky_blue)).substring(2))) {
                choose_sky_blue.setVisibility(View.VISIBLE);

                choose_default.setVisibility(View.GONE);

                choose_green.setVisibility(View.GONE);

                choose_blue.setVisibility(View.GONE);

                choose_red.setVisibility(View.GONE);

                choose_defined.setVisibility(View.GONE);
                if (Urls.TargetType == 201) {
                    choose_seu_yellow.setVisibility(View.GONE);
                    choose_seu_green.setVisibility(View.GONE);
                }
            } else if (skinName.equals("#" + Integer.toHexString(getResources().getColor(R.color.actionbar_bg_green)).substring(2))) {
                choose_green.setVisibility(View.VISIBLE);

                choose_default.setVisibility(View.GONE);

                choose_sky_blue.setVisibility(View.GONE);

                choose_blue.setVisibility(View.GONE);

                choose_red.setVisibility(View.GONE);
                choose_defined.setVisibility(View.GONE);
                if (Urls.TargetType == 201) {
                    choose_seu_yellow.setVisibility(View.GONE);
                    choose_seu_green.setVisibility(View.GONE);
                }
            } else if (skinName.equals("#" + Integer.toHexString(getResources().getColor(R.color.seu_green)).substring(2))) {
                choose_green.setVisibility(View.GONE);

                choose_default.setVisibility(View.GONE);

                choose_sky_blue.setVisibility(View.GONE);

                choose_blue.setVisibility(View.GONE);

                choose_red.setVisibility(View.GONE);
                choose_defined.setVisibility(View.GONE);
                if (Urls.TargetType == 201) {
                    choose_seu_yellow.setVisibility(View.GONE);
                    choose_seu_green.setVisibility(View.VISIBLE);
                }
            } else if (skinName.equals("#" + Integer.toHexString(getResources().getColor(R.color.seu_yellow)).substring(2))) {
                choose_green.setVisibility(View.GONE);

                choose_default.setVisibility(View.GONE);

                choose_sky_blue.setVisibility(View.GONE);

                choose_blue.setVisibility(View.GONE);

                choose_red.setVisibility(View.GONE);
                choose_defined.setVisibility(View.GONE);
                if (Urls.TargetType == 201) {
                    choose_seu_yellow.setVisibility(View.VISIBLE);
                    choose_seu_green.setVisibility(View.GONE);
                }
            } else {
                // Reached for the colorPrimary swatch and for any name that matches no preset.
                choose_default.setVisibility(View.VISIBLE);

                choose_blue.setVisibility(View.GONE);

                choose_green.setVisibility(View.GONE);

                choose_sky_blue.setVisibility(View.GONE);

                choose_red.setVisibility(View.GONE);
                choose_defined.setVisibility(View.GONE);
                if (Urls.TargetType == 201) {
                    choose_seu_yellow.setVisibility(View.GONE);
                    choose_seu_green.setVisibility(View.GONE);
                }
            }
        }
    }
}
