/*
 * Runs a fingerprint check each time the dialog is shown. The constructor sets up
 * FingerprintIdentify, and show() starts an identification with up to MAX_TIMES tries. Each
 * callback is posted to the main thread to update the tip or notify the listener. Success
 * dismisses the dialog and then reports, while failures keep it open with a message. dismiss,
 * which the cancel button also uses, cancels the check.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.minonix.iportal.R;
import com.minonix.iportal.util.AnimationUtil;
import com.wei.android.lib.fingerprintidentify.FingerprintIdentify;
import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint;

/**
 * Asks for a fingerprint while shown (through FingerprintIdentify, three tries) and tells the
 * listener whether it matched. Cancel closes it.
 */
public class FingerIdentificationDialog extends AppCompatDialog {

    public interface OnIdentificationStateListener {
        void onIdentificationSuccess();

        void onIdentificationFailed();
    }

    private static final int MAX_TIMES = 3;

    private final FingerprintIdentify fingerprintIdentify;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnIdentificationStateListener listener;
    private TextView tipView;

    public FingerIdentificationDialog(Context context, int themeResId) {
        super(context, themeResId);
        fingerprintIdentify = new FingerprintIdentify(context);
        fingerprintIdentify.setSupportAndroidL(true);
        fingerprintIdentify.init();
    }

    public void setOnIdentificationStateListener(OnIdentificationStateListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_finger_identification);
        // Touches outside never close it; only the cancel button, success or a caller's dismiss
        // do.
        setCanceledOnTouchOutside(false);
        tipView = findViewById(R.id.finger_tip);
        findViewById(R.id.finger_cancel).setOnClickListener(v -> dismiss());
    }

    @Override
    public void show() {
        // super.show() runs first so onCreate has run and tipView exists before it is used.
        super.show();
        tipView.setText("请验证指纹");
        fingerprintIdentify.startIdentify(MAX_TIMES, new BaseFingerprint.IdentifyListener() {
            @Override
            public void onSucceed() {
                // reported after show() returned, so a listener set just after it hears it
                handler.post(() -> {
                    dismiss();
                    if (listener != null) {
                        listener.onIdentificationSuccess();
                    }
                });
            }

            @Override
            public void onNotMatch(int availableTimes) {
                // availableTimes is the count of tries the library reports as left; the tip shows
                // it and shakes.
                handler.post(() -> {
                    tipView.setText("指纹不匹配，还可以再试" + availableTimes + "次");
                    AnimationUtil.shakeForLeftRight(tipView);
                });
            }

            @Override
            public void onFailed(boolean isDeviceLocked) {
                // A lockout differs from other failures only in the text; both notify
                // onIdentificationFailed without dismissing.
                handler.post(() -> failed(isDeviceLocked ? "指纹验证失败次数过多，请稍后再试" : "指纹验证失败"));
            }

            @Override
            public void onStartFailedByDeviceLocked() {
                handler.post(() -> failed("指纹验证失败次数过多，请稍后再试"));
            }
        });
    }

    private void failed(String tip) {
        tipView.setText(tip);
        if (listener != null) {
            listener.onIdentificationFailed();
        }
    }

    @Override
    public void dismiss() {
        // Cancelling before super.dismiss stops the check whether the dialog closes by success, by
        // the button or by a caller.
        fingerprintIdentify.cancelIdentify();
        super.dismiss();
    }
}
