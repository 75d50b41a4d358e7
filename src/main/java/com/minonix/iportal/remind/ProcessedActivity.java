/*
 * Screen whose base-class hooks set its layout and a toolbar with a white back arrow,
 * primary-color background and white fixed title; onCreate then calls fetchProcessedData.
 */
package com.minonix.iportal.remind;

import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;

public class ProcessedActivity extends SudyActivity {
    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_processed);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        // The white back drawable and white title are chosen to show against the primary-colored
        // toolbar set next.
        setTitleBack(true, R.drawable.nav_back_white);
        setToolBarColor(R.color.primaryColor);
        setTitleName("已办事项");
        setTitleNameColor(ContextCompat.getColor(this, R.color.white));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fetchProcessedData();
    }

    private void fetchProcessedData() {

    }
}
