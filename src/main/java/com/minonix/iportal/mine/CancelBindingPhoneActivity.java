/*
 * Lets a signed-in user unbind a phone number by first requesting an SMS code and then submitting
 * it. onCreate fills the phone field from the launching intent's "mobilePhone" extra and wires two
 * buttons. The code button starts the getCode countdown and calls GetValiCode, and the finish
 * button calls Submit. The shared count field links the countdown and the code button: a new code
 * is only requested while count is zero, and getCode counts it back down to zero.
 */
package com.minonix.iportal.mine;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机号解除绑定
 */
public class CancelBindingPhoneActivity extends SudyActivity {


    private EditText phoneNum;//手机号
    private EditText valiCode;//验证码
    private TextView getValiCode;//获取验证码控件
    private TextView complete;//完成
    private String phone, code;
    /**
     * Seconds left before another code may be requested; zero means a request is allowed. The code
     * button sets it to 60 and getCode decrements it.
     */
    private int count = 0;  //等待时间
    /**
     * Created with the activity on the main thread, so getCode's label updates run on the UI
     * thread.
     */
    Handler handler = new Handler();

    @Override
    protected void setRootView() {
        super.setRootView();

        setContentView(R.layout.activity_binding_phone);

    }

    @Override
    protected void initWidght() {
        super.initWidght();

        setTitleName("手机解绑");
        setTitleBack(true, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //友盟自定义事件统计
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("className", "CancelBindingPhoneActivity");
        map.put("eventId", "cancleB");
        map.put("value", "手机解绑");
        MobclickAgent.onEventObject(CancelBindingPhoneActivity.this, "cancleB", map);

        String phoneExtra = getIntent().getStringExtra("mobilePhone");
        phoneNum = (EditText) findViewById(R.id.iphone_number);
        valiCode = (EditText) findViewById(R.id.password_login);
        getValiCode = (TextView) findViewById(R.id.security_number);// 获取验证码
        // A phone passed in by the caller is locked against editing; with no extra the user types
        // it in, and setText with a null extra leaves the field empty.
        if(phoneExtra!=null&&phoneExtra.length()>0){
            phoneNum.setFocusable(false);
        }else{
            phoneNum.setFocusable(true);
        }
        phoneNum.setText(phoneExtra);
        getValiCode.setOnClickListener(v->{
            //验证手机号是否为空
            phone=phoneNum.getText().toString().trim();

            if (phone == null|| phone.length() == 0) {
                toast("手机号不能为空");
                return;
            } else if (count == 0) { // 判断是否为请求验证码的第一次或者是发送状态
                Log.e("getCodeListener","验证码正在发出");
                count = 60;
                // Example: count becomes 60, getCode first runs after 200 ms and shows 59, then
                // reruns each second, so the label reads 重新获取 about 59.2 s after the tap.
                handler.postDelayed(getCode, 200);
                GetValiCode();
            } else {
                // Taps during the countdown only write a log line and send nothing.
                Log.e("getCodeListener","不能频繁发送验证码");
            }
        });
        complete= (TextView) findViewById(R.id.next);
        complete.setOnClickListener(v->Submit());
    }

    /**
     * Reads both fields at tap time and posts them with type cancelBindPhone as a logged-in
     * request. A result of "1" shows a toast and closes the screen, and any other result shows the
     * server's reason. An empty code is still sent and left to the server.
     */
    private void Submit(){
        phone=phoneNum.getText().toString().trim();
        code=valiCode.getText().toString().trim();

        SeuHttpClient client = SeuHttpClient.getClient();
        RequestParams params = new RequestParams();
        params.setNeedLogin(true);
        params.put("type", "cancelBindPhone");
        params.put("mobilePhone", phone);
        params.put("code",code);

        params.setNeedLogin(true);
        client.post(Urls.Suda_BindOrCancel_User_Phone_URL,params,new SudyJsonHttpResponseHandler(){
            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(i, headers, throwable, jsonObject);
            }

            @Override
            public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                // A null body skips parsing but still reaches the base handler below.
                if (jsonObject != null) {
                    try {
                        String result=jsonObject.getString("result");
                        if(result.equals("1")){
                            //解绑成功
                            ToastUtil.show("手机解绑成功");
                            finish();
                        }else{
                            //解绑失败
                            ToastUtil.show(jsonObject.getString("reason"));
                        }


                    } catch (JSONException e) {
                        SeuLogUtil.error(TAG, Urls.Suda_BindOrCancel_User_Phone_URL + "解析json数据失败" + e);
                    }
                }
                super.onSuccess(i, headers, jsonObject);
            }
        });
    }
    /**
     * Asks the server to text a code to the current phone field with status 1. Only a non-"1"
     * result is shown; on success the countdown label is the only visible change.
     */
    private void GetValiCode(){
        phone=phoneNum.getText().toString().trim();

        SeuHttpClient client = SeuHttpClient.getClient();

        RequestParams params = new RequestParams();
        params.put("mobilePhone", phone);
        params.put("status",1);

        client.post(Urls.Suda_Send_ValidateCode_URL,params,new SudyJsonHttpResponseHandler(){
            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(i, headers, throwable, jsonObject);
            }

            @Override
            public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {

                try {
                    String result;

                    if (jsonObject != null) {
                        result = jsonObject.getString("result");
                        if (!result.equals("1")) {
                            //请求失败
                            ToastUtil.show(jsonObject.getString("reason"));
                        }
                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(TAG, Urls.Suda_Send_ValidateCode_URL + "解析json数据失败" + e);
                }
                super.onSuccess(i, headers, jsonObject);
            }
        });
    }
    /**
     * Each run decrements count. At zero it resets the label to 重新获取 and stops; otherwise it shows
     * the seconds left and reposts itself one second later.
     */
    Runnable getCode = new Runnable() {

        @Override
        public void run() {
            Log.e("getCode","getCode"+count);
            count--;
            if (count == 0) {
                getValiCode.setText("重新获取");
            } else {
                getValiCode.setText("获取验证码(" + count + ")");
                if (handler == null) {
                    return;
                }
                handler.postDelayed(this, 1000);
            }

        }
    };

}
