/*
 * Binds a phone number to the logged-in account in two steps: request a verification code for the
 * entered number, then submit the number with the code. The code button starts a 60-step countdown
 * run by the getCode runnable on `handler`, and `count` also acts as the lock, so a new code can
 * be requested only when it is 0. A web view under the form loads the client config page for the
 * bindPhone key.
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
import com.minonix.iportal.view.SeuWebView;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BindingPhoneNumberActivity extends SudyActivity {

	private EditText phoneNum = null;
	private EditText valiCode = null;
	private String phone = null;
	private String code = null;
	private TextView getValiCode = null;
	private TextView complete = null;
	/**
	 * Countdown ticks left before another code may be requested; 0 means the button is unlocked.
	 */
	private int count = 0;
	private String mChangeBindingPhone = Urls.URL_APP_STORE + "/mobile/getAppClientConfig.mo?key=bindPhone";
	Handler handler = new Handler();

	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_binding_phone);
	}

	@Override
	protected void initWidght() {
		super.initWidght();
		setTitleName("手机绑定");
		setTitleBack(true,0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("className", BindingPhoneNumberActivity.class.getSimpleName());
		values.put("eventId", "bind");
		values.put("value", "手机绑定页面");
		MobclickAgent.onEventObject(this, "bind", values);
		phoneNum = findViewById(R.id.iphone_number);
		valiCode = findViewById(R.id.password_login);
		getValiCode = findViewById(R.id.security_number);
		getValiCode.setOnClickListener((v)->{
			phone=phoneNum.getText().toString().trim();
			// Blank or whitespace-only input is rejected with a toast and starts no countdown.
			if(phone==null||phone.length()==0)
				toast("手机号不能为空");
			else {
				if(count==0) {
					Log.e("getCodeListener","验证码正在发出");

					// Setting count to 60 before posting blocks repeat taps at once; the first
					// tick runs after 200 ms and shows 59.
					count = 60;
					handler.postDelayed(getCode, 200);
					GetValiCode();
				}else {
					Log.e("getCodeListener","不能频繁发送验证码");
				}
			}
		});

		complete = (TextView) findViewById(R.id.next);
		complete.setOnClickListener((v)->{
			Submit();
		});
		SeuWebView mChangeBindingPhoneWebView = findViewById(R.id.change_binding_phone_wb);
		mChangeBindingPhoneWebView.loadUrl(mChangeBindingPhone);
	}
	/**
	 * Each tick lowers count and posts itself again after 1000 ms. Worked trace: 60 becomes 59 on
	 * the first tick, and so on, until the tick that takes 1 to 0 shows the retry label and stops
	 * posting, which unlocks the button.
	 */
	Runnable getCode = new Runnable() {

		@Override
		public void run() {
			Log.e("getCode","getCode"+count);
			count--;
			if(count == 0) {
				getValiCode.setText("重新获取");
			}else {
				getValiCode.setText("获取验证码(" + count + ")");
				if(handler == null){
					return;
				}
				handler.postDelayed(this, 1000);
			}
		}

	};

	/**
	 * Posts the number and code with login required; result "1" shows a success toast and closes
	 * the page, and any other result shows the server's reason.
	 */
	private void Submit() {
		phone = phoneNum.getText().toString().trim();
		code = valiCode.getText().toString().trim();

		RequestParams params = new RequestParams();
		params.setNeedLogin(true);

		params.put("type", "bindPhone");
		params.put("mobilePhone", phone);
		params.put("code", code);

		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Suda_BindOrCancel_User_Phone_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null) {

						// A missing result or reason field throws JSONException, which is only
						// logged; super.onSuccess still runs afterwards.
						String result = response.getString("result");

						if (result.equals("1")) {
							ToastUtil.show("手机绑定成功");
							finish();
						} else {
							String tips = response.getString("reason");
							ToastUtil.show(tips);
						}

					}
				} catch (JSONException e) {
					SeuLogUtil.error(TAG,  Urls.Suda_BindOrCancel_User_Phone_URL + "解析json数据失败" + e);
				}
				super.onSuccess(statusCode, headers, response);
			}

		});

	}

	/**
	 * Requests a code for the number with status 0. The countdown has already started whatever
	 * this returns, and only a non-"1" result gives feedback, through the reason text.
	 */
	private void GetValiCode() {
		phone = phoneNum.getText().toString().trim();
		RequestParams params = new RequestParams();
		params.put("mobilePhone", phone);
		params.put("status", 0);
		SeuHttpClient.getClient().post(Urls.Suda_Send_ValidateCode_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null) {
						String result = response.getString("result");

						if (!result.equals("1")) {
							String tips = response.getString("reason");
							ToastUtil.show(tips);
						}
					}
				} catch (JSONException e) {
					SeuLogUtil.error(TAG,  Urls.Suda_Send_ValidateCode_URL + "解析json数据失败" + e);
				}
				super.onSuccess(statusCode, headers, response);

			}

		});

	}
}
