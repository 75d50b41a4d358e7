/*
 * Shows the in-app help page in a web view with a progress bar, logs a "userHelp" analytics event
 * on creation, and makes Back go through the web history before closing.
 */
package com.minonix.iportal.mine;

import android.os.Bundle;
import android.widget.ProgressBar;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuWebView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class AppUseHelperActivity extends SudyActivity {

	private SeuWebView webView;
	ProgressBar progressbar;

	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_app_helper);

	}

	@Override
	protected void initWidght() {
		super.initWidght();
		setTitleName(getResources().getString(R.string.help));
		setTitleBack(true, 0);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("className", AppUseHelperActivity.class.getSimpleName());
		values.put("eventId", "userHelp");
		values.put("value", "使用帮助");
		MobclickAgent.onEventObject(this, "userHelp", values);
		webView =  findViewById(R.id.app_helper_webview);
		progressbar = findViewById(R.id.app_helper_progressbar);
		// The bar is reset to 0 and handed to the web view before the help URL is loaded.
		progressbar.setProgress(0);
		webView.setProgressBar(progressbar);
		webView.loadUrl(Urls.APP_HELP_URL);
	}

	@Override
	public void onBackPressed() {
		// Back returns to the previous web page while one exists; otherwise the activity closes.
		if (webView.canGoBack()) {

			webView.goBack();
		} else {
			finish();
		}
	}
}
