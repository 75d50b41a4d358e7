/*
 * Base for dialogs built on a layout resource: onCreate sets it as the content, lets a touch
 * outside cancel, then calls the subclass's initViews, so the views exist only from the first
 * show. closeDialog dismisses only while the dialog is showing.
 */
package com.minonix.iportal.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.minonix.iportal.R;

/**
 * A small dialog on a layout; subclasses find and bind its views in initViews(), which runs
 * when the dialog is first shown.
 */
public abstract class CustomDialog extends Dialog {
    private final int layoutRes;

    public CustomDialog(Context context, int layoutRes) {
        super(context, R.style.dialog);
        this.layoutRes = layoutRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);
        setCanceledOnTouchOutside(true);
        initViews();
    }

    public abstract void initViews();

    public void closeDialog() {
        if (isShowing()) {
            dismiss();
        }
    }
}
