/*
 * Opens a URL in a new top-level web window for a page that asked for one. It looks up the
 * CallbackHandler registered under the handlerId extra in WindowServiceCall, and copies the window
 * id and extras from that handler's WebView before loading. When the window closes, the handler
 * gets the page's result, or null. The handler is removed on the first delivery, so only the first
 * of finishWithResult, finish or onDestroy answers it.
 */
package com.minonix.iportal.service.js;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.service.js.WindowServiceCall.CallbackHandler;
import com.minonix.iportal.view.SeuWebView;

/**
 * 用于顶级窗口的打开
 *
 */
public class OpenWindowActivity extends WebAppActivity {
	private String url = "";
	private String handlerId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		handlerId = intent.getStringExtra("handlerId");
		CallbackHandler handler = WindowServiceCall.getHandlers().get(handlerId);
		// With no registered handler there is no caller to report to, so the window closes without
		// loading.
		if (handler == null) {
			finish();
		} else {
			SeuWebView srcWebView = (SeuWebView)handler.getWebView();
			webView.setCurWindowId(srcWebView.getCurWindowId());
			webView.setExtras(srcWebView.getExtras());
			webView.loadUrl(url);
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		Log.e("jyang openWindow", "finish()");
		callback(null);
	}
	
	public void finishWithResult(String result) {
		// Calls super.finish rather than this.finish, so the handler gets the result instead of
		// the null that finish would send first.
		super.finish();
		Log.e("jyang openWindow", "finishWithResult()");
		callback(result);
	}
	
	private void callback(String result) {
		// The entry is removed before the callback runs, so later calls from finish or onDestroy
		// find nothing and do not answer a second time.
		CallbackHandler handler = WindowServiceCall.getHandlers().get(handlerId);
		WindowServiceCall.getHandlers().remove(handlerId);
		if (handler != null) {
			handler.doCallback(result);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		callback(null);
	}
	
}
