/*
 * Face settings screen with two entries: one starts face enrolment, the other deletes stored face
 * data. Enrolment needs a logged-in user, otherwise the login screen opens, and a tap
 * NoFastClickUtil flags as too fast is ignored. Deletion asks for confirmation, then posts a
 * request with no parameters and shows the server's errorMsg as a toast whatever the resultCode.
 * Opening the screen also sends an analytics event.
 */
package com.minonix.iportal.mine;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.NoFastClickUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceSettingActivity extends SudyActivity {

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_face_setting);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName("刷脸设置");
        // Unlike the collection screen, which passes 0, this screen passes an explicit black
        // back-arrow drawable.
        setTitleBack(true,R.drawable.nav_back_black);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Map<String, Object> mapSta = new HashMap<String, Object>();
        // The payload's className is "FaceCollectionActivity" and the event name is "faceCollect",
        // both shared with the collection screen. Only eventId "FaceSetting" tells this screen
        // apart.
        mapSta.put("className", "FaceCollectionActivity");
        mapSta.put("eventId", "FaceSetting");
        mapSta.put("value", "刷脸设置");
        MobclickAgent.onEventObject(this, "faceCollect", mapSta);

        RelativeLayout face_app_rl = (RelativeLayout)findViewById(R.id.face_app_rl);
        RelativeLayout face_app_de = (RelativeLayout)findViewById(R.id.face_app_de);

        // Both rows use this activity as their listener and are handled in onClick below.
        face_app_rl.setOnClickListener(this);
        face_app_de.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){

            case R.id.face_app_rl:
                // Taps that NoFastClickUtil reports as a fast double click do nothing, so the
                // agreement page is not opened twice.
                if (!NoFastClickUtil.isFastDoubleClick()) {
                        // A logged-in user goes to the agreement page first, which leads on to
                        // collection.
                        if (SeuMobileUtil.getCurrentUser() != null) {
                            startActivity(new Intent(activity,FaceAgreeActivity.class));
                        }else {
                            SeuMobileUtil.startLoginActivity(activity);
                        }
                   }
                break;
            case R.id.face_app_de:

                // The string array supplies message, title, confirm label and close label in that
                // order. Only onConfirm deletes; cancelling just runs the base listener's cancel.
                AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
                    @Override
                    public void onConfirm() {
                        deleteFace();
                    }
                    @Override
                    public void onCancel() {
                        super.onCancel();
                    }
                }, false, new String[]{"您将删除人脸识别数据，删除后将无法通过人脸识别设备进入校园或图书馆。",
                        "提示", "确定", "关闭" });

                break;
        }
    }

    /**
     * Posts to the delete-photo endpoint with empty params, so the request carries no fields set
     * here.
     */
    private void  deleteFace(){
        RequestParams param = new RequestParams();
        SeuHttpClient.getClient().post(Urls.Byau_Delete_Photo, param, new SudyJsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The base handler runs before the body is read.
                super.onSuccess(statusCode, headers, response);
                if (response != null) {
                    try {
                        Log.e("jyang", "onSuccess" + response.toString());
                        // Both branches toast errorMsg, so the user sees the server's text whether
                        // or not resultCode is "1". A missing resultCode or errorMsg throws
                        // JSONException, which is logged with no toast shown.
                        if (response.getString("resultCode").equals("1")) {
                            toast( response.getString("errorMsg"));
                        } else {

                            toast( response.getString("errorMsg"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("jyang", "onFailure" + errorResponse);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }
}
