/*
 * Serves the "IMService" actions from web pages. openChat looks up a user ("u:" address) or a
 * message box ("b:" address) with a login-requiring POST, and on success opens
 * DialogPersonActivity for that target. getUnreadCount reports the locally stored conversation
 * count through the callback. call always returns null, so every answer reaches the page only
 * through the callback.
 */
package com.minonix.iportal.service.js;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import cz.msebera.android.httpclient.Header;

import java.util.Map;

import org.json.JSONException;

public class IMCall implements JsCall {
	/**
	 * Overwritten on every call and read later inside the asynchronous response handlers, which
	 * therefore use the context stored by the most recent call.
	 */
	private Context context;

	@Override
	public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {
		context = webView.getContext();

		if ("openChat".equals(action)) {
			String address = params.get("address");
			// The prefix chooses the lookup; an address with any other prefix does nothing.
			if (address.startsWith("u:")) {
				this.httpQueryUser(address);
			} else if (address.startsWith("b:")) {
				httpQueryBox(address);
			}
		} else if ("openSessionList".equals(action)) {

		} else if ("getUnreadCount".equals(action)) {
			// The count is read before the login check, but it is only sent when a user is logged
			// in.
			long count = ChatOperationUtil.localQueryConvCount(context);
			long curUserId = SeuMobileUtil.getCurrentUserId();
			JSONObject obj = new JSONObject();
			// A current user id of 0 means no one is logged in; the page then gets code 0 and a
			// message, with no data.
			if (curUserId == 0) {// 未登录
				final Result result = new Result(0, "你还没登录，请先登录", null);
				callback.sendResult(result);
			} else {
				// On success the page gets code 1 with a data object whose "code" field holds the
				// count, for example {"code":3}.
				obj.put("code", count);
				final Result result = new Result(1, "", obj);
				callback.sendResult(result);
			}
		}

		return null;
	}

	/**
	 * oid keeps its "b:" prefix; only the path part of the Address goes to the server as boxId,
	 * while the full oid is passed to the chat screen as targetId.
	 */
	private void httpQueryBox(String oid) {
		final Address address = new Address(oid);
		RequestParams params = new RequestParams();
		params.put("boxId", address.getPath());
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.GET_MESSAGE_BOX_URL, params, new SudyJsonHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int status, Header[] headers, org.json.JSONObject response) {
				if(response!=null){
					try {
						String jsonResut = response.getString("result");
						// The server marks success with result "1"; otherwise its "reason" is only
						// logged and no screen opens.
						if(jsonResut.equals("1")) {
							org.json.JSONObject jsonObject = response.getJSONObject("data");
							String boxType = jsonObject.getString("boxType");
							String boxName = jsonObject.getString("name");
							// Boxes whose boxType is "2" are found but do not open a chat.
							if (boxType == null || !boxType.equals("2")) {
								Intent intent = new Intent(context, DialogPersonActivity.class);
								intent.putExtra("userId", "");
								intent.putExtra("targetId", oid);
								intent.putExtra("targetName", boxName);
								// Started through JSUtil with the WebView's context rather than
								// directly on it.
								JSUtil.startActivity(context, intent);
							}
						} else {
							Log.e("onSuccess", "JSON_FAILREASON:"+response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				// The base handler runs after the response has been processed here, including when
				// it is null.
				super.onSuccess(status, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	private void httpQueryUser(String oid) {
		final Address address = new Address(oid);
		RequestParams params = new RequestParams();
		// Same flow as httpQueryBox, but keyed by userId; a successful lookup always opens the
		// chat, named after the user.
		params.put("userId", address.getPath());
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.LOAD_USER_URL, params, new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int status, Header[] headers, org.json.JSONObject response) {
				if(response!=null){
					try {
						String jsonResut = response.getString("result");
						if(jsonResut.equals("1")) {
							org.json.JSONObject jsonObject = response.getJSONObject("data");
							String userName = jsonObject.getString("name");
							Intent intent = new Intent(context, DialogPersonActivity.class);
							intent.putExtra("userId", "");
							intent.putExtra("targetId", oid);
							intent.putExtra("targetName", userName);
							JSUtil.startActivity(context, intent);
						} else {
							Log.e("onSuccess", "JSON_FAILREASON:"+response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(status, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}



}
