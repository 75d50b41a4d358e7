/*
 * Asks the user for a fingerprint by showing a FingerIdentificationDialog on start and again
 * whenever the finger image is tapped. When started with a "jsKey" extra, it takes a
 * JsCall.Callback from ParameterPipe under that key and reports success as result code 1 or
 * failure as code 0, then finishes. Without a callback, success opens MainActivity and finishes,
 * while failure does nothing, so the user can tap the image to try again.
 */
package com.minonix.iportal;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.service.js.JsCall;
import com.minonix.iportal.service.js.ParameterPipe;
import com.minonix.iportal.view.FingerIdentificationDialog;
import com.umeng.analytics.MobclickAgent;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 指纹密码识别时弹出的activity
 */
public class FingerprintIdentificationActivity extends SudyActivity{

    private TextView mTryText;
    private ImageView mShakeImage;
    /**
     * Null when there is no "jsKey" extra or the pipe holds nothing for it; this decides between
     * reporting to the web caller and opening MainActivity.
     */
    private JsCall.Callback callback;
    /**
     * Built on the first showFingerPopwindow call and reused afterwards, so repeated taps reshow
     * one dialog.
     */
    private FingerIdentificationDialog fingerIdentificationDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //友盟统计页面使用
        Map<String, Object> map=new HashMap<>();
        map.put("className","FingerprintIdentificationActivity");
        map.put("eventId","fingerprintPassword");
        map.put("value","指纹密码");
        MobclickAgent.onEventObject(activity,"fingerprintPassword",map);

        setContentView(R.layout.activity_fingerprint_identification);
        if (getIntent() != null && getIntent().getExtras() != null) {
            String jsKey = (String) getIntent().getExtras().get("jsKey");
            if (jsKey != null) {
                callback = (JsCall.Callback) ParameterPipe.takeParam(jsKey);
            }
        }
        mTryText = findViewById(R.id.try_text);
        mTryText.setText("请轻触感应器验证指纹");
        mShakeImage = findViewById(R.id.image_finger);

        // Shown straight away so the check starts without a tap; the image click below only
        // reopens it.
        showFingerPopwindow();

        mShakeImage.setOnClickListener(view -> showFingerPopwindow());
    }

    /**
     * 弹出指纹识别框
     */
    private void showFingerPopwindow(){

        if (fingerIdentificationDialog == null){
            fingerIdentificationDialog = new FingerIdentificationDialog(this,R.style.dialog);
            fingerIdentificationDialog.show();
        } else {
            fingerIdentificationDialog.show();
        }
        // Set again on every call, after show, with the same behaviour each time.
        fingerIdentificationDialog.setOnIdentificationStateListener(new FingerIdentificationDialog.OnIdentificationStateListener() {
            @Override
            public void onIdentificationSuccess() {
                if (callback != null) {
                    // The pattern has no {0} placeholder, so format returns the pattern text
                    // unchanged and the second argument never appears in the message.
                    String callbackMessage = MessageFormat.format("生物识别成功", "轻应用认证");
                    JsCall.Result result = new JsCall.Result(1, callbackMessage, null);
                    callback.sendResult(result);
                } else {
                    // No web caller is waiting, so a successful check leads into the main screen
                    // instead.
                    Intent intent = new Intent(FingerprintIdentificationActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                // Runs in both branches, so success always closes this screen.
                finish();
            }

            @Override
            public void onIdentificationFailed() {
                // Without a callback a failure neither finishes nor reports, leaving this screen
                // open for another attempt.
                if (callback != null) {
                    String callbackMessage = MessageFormat.format("生物识别失败", "轻应用认证");
                    JsCall.Result result = new JsCall.Result(0, callbackMessage, null);
                    callback.sendResult(result);
                    finish();
                }
            }
        });
    }
}
