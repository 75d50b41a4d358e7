/*
 * Shows a fixed page explaining how points are earned, with a back button and a title; it makes no
 * requests and holds no state.
 */
package com.minonix.iportal.customized;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;

/**
 * How points are earned (a fixed page of the points centre).
 */
public class IntegralObtainActivity extends SudyActivity {

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_integral_obtain);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleBack(true, R.drawable.nav_back_black);
        setTitleName("如何获得东豆");
    }
}
