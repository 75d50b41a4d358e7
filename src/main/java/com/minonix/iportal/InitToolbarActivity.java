/*
 * Base activity that sets up a shared toolbar and offers helpers for its back icon, title,
 * right-hand text and menu items. onCreate runs a fixed order: an orientation workaround when
 * needed, super.onCreate, the setRootView hook, toolbar lookup, then the initWidght hook.
 * Subclasses must set their content view in setRootView, because initToolbar looks up toolbar
 * views right after it. The back icon and right-hand text send clicks to onClick, where the back
 * icon calls onBackPressed only while is_title_back is true.
 */
package com.minonix.iportal;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import skin.support.app.SkinCompatActivity;

/**
 * 初始化toolbar
 */

public class InitToolbarActivity extends SkinCompatActivity implements View.OnClickListener,
        Toolbar.OnMenuItemClickListener {
    private Toolbar toolBar;
    private ImageView titleBack;
    private TextView titleName;
    /**
     * Makes showTitleRes inflate the menu only on its first call.
     */
    private boolean title_menu_first = true;
    /**
     * Together with the null check in setTitleBack, limits the view lookup and listener setup to
     * the first call.
     */
    private boolean title_back_first = true;
    /**
     * Read by onClick; when false the back icon stays visible but clicking it does nothing.
     */
    public boolean is_title_back = true;
    public boolean isNeedToolbar = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Android 8.0 rejects a fixed screen orientation on translucent or floating activities, so
        // the orientation is cleared before super.onCreate can check it.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            fixOrientation();
        }
        super.onCreate(savedInstanceState);
        setRootView();
        initToolbar();
        initWidght();
    }

    /**
     * 通过反射将Activity的屏幕方向重置为未指定
     */
    private boolean fixOrientation() {
        try {
            // Reads the hidden mActivityInfo field of Activity; any reflection failure is printed
            // and reported as false, leaving the orientation unchanged.
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo activityInfo = (ActivityInfo) field.get(this);
            activityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            field.setAccessible(false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 检测Activity是否是 Translucent或者Floating
     */
    private boolean isTranslucentOrFloating() {
        boolean isTranslucentOrFloating = false;
        try {
            // Reads the internal Window attribute array and calls the hidden static
            // ActivityInfo.isTranslucentOrFloating on this activity's styled attributes; if any
            // step throws, the result stays false and the workaround is skipped.
            int[] styleableRes = (int[]) Class.forName("com.android.internal.R$styleable")
                    .getField("Window").get(null);
            final TypedArray ta = obtainStyledAttributes(styleableRes);
            Method m = ActivityInfo.class
                    .getMethod("isTranslucentOrFloating", TypedArray.class);
            m.setAccessible(true);
            isTranslucentOrFloating = (boolean) m.invoke(null, ta);
            m.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTranslucentOrFloating;
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T getView(int id) {
        // Unchecked cast: a wrong target type fails with ClassCastException at the caller, and a
        // missing id yields null.
        return (T) findViewById(id);
    }

    protected void initWidght() {
    }

    protected void setRootView() {
    }

    private void initToolbar() {
        toolBar = getView(R.id.toolbar);
        // Layouts without R.id.toolbar leave both toolBar and titleName null, and setTitleName,
        // setTitleNameColor and setToolBarColor would then throw NullPointerException.
        if (toolBar != null) {
            toolBar.setTitle("");
            toolBar.setTitleTextColor(Color.WHITE);
            titleName=(TextView) getView(R.id.title_name);
        }
    }

    /**
     * 显示返回按钮，并设置点击时是否返回
     */
    protected void setTitleBack(boolean is_title_back, int src) {
        this.is_title_back = is_title_back;
        // Looks the view up again if an earlier lookup returned null; a layout without
        // R.id.title_back makes the next line throw.
        if (title_back_first || titleBack == null) {
            titleBack = getView(R.id.title_back);
            titleBack.setOnClickListener(this);
            title_back_first = false;
        }
        titleBack.setVisibility(View.VISIBLE);
        // A src of 0 keeps whatever image the view already shows.
        if (src != 0)
            titleBack.setImageResource(src);
    }

    /**
     * 设置标题名称
     */
    protected void setTitleName(String name) {
        titleName.setText(name);
    }

    /**
     * 设置标题字体颜色
     */
    protected void setTitleNameColor(int colorId) {
        titleName.setTextColor(colorId);
    }

    /**
     * 右边的titleRightTv
     */
    protected void setRightTextColor(int colorId){
        ((TextView)getView(R.id.title_rightTv)).setTextColor(colorId);
    }

    /**
     * 设置Toolbar的背景颜色
     */
    protected void setToolBarColor(int colorId) {
        toolBar.setBackgroundResource(colorId);
    }

    /**
     * 设置标题栏右侧按钮
     */
    protected void setRightRes() {
        if (toolBar != null) {
            // Called from showTitleRes only once, guarded by title_menu_first; it does nothing
            // when the layout has no toolbar.
            toolBar.inflateMenu(R.menu.base_toolbar_menu);
            toolBar.setOnMenuItemClickListener(this);
        }
    }

    /**
     * 显示指定右侧图标
     */
    protected void showTitleRes(int... ids) {
        // For example, showTitleRes(a) then showTitleRes(b) inflates the menu once and makes both
        // a and b visible.
        if (title_menu_first) {
            setRightRes();
            title_menu_first = false;
        }
        for (int id : ids) {
            // Throws NullPointerException if the toolbar is missing or the menu has no item with
            // this id.
            toolBar.getMenu().findItem(id).setVisible(true);
        }
    }

    /**
     * 隐藏返回按钮和指定的右侧图标
     */
    protected void goneTitleRes(int... ids) {
        // The back icon is hidden on every call, even when no ids are given.
        if (titleBack != null)
            titleBack.setVisibility(View.GONE);
        for (int id : ids) {
            toolBar.getMenu().findItem(id).setVisible(false);
        }
    }

    /**
     * 标题栏右侧的textView
     */
    protected void setTitleRightText(String title) {
        TextView titleRight = getView(R.id.title_rightTv);
        titleRight.setVisibility(View.VISIBLE);
        titleRight.setText(title);
        // Clicks reach onClick, whose title_rightTv case does nothing here, so subclasses override
        // onClick to react.
        titleRight.setOnClickListener(this);
    }

    /**
     * 标题栏右侧的textView的字体颜色
     */
    protected void setTitleRightTextColor(int color) {
        TextView titleRight = getView(R.id.title_rightTv);
        titleRight.setTextColor(color);
    }

    /**
     * 左侧图标、右侧textView事件的监听
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_back:
                if (is_title_back)
                    onBackPressed();
                break;
            case R.id.title_rightTv:
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning false leaves menu clicks unhandled by this base class.
        return false;
    }
}
