/*
 * Shows the about page in a web view and adds two extra features: seven taps on the title turn on
 * debug logging, and an image URL reported by the web view opens an image options dialog. The
 * dialog lists the shared `adapter` entries, which start with a save option; a QR option is added
 * when the handler gets message 0 and ImageUtil.isQR is set. Choosing save runs SaveImage, which
 * downloads the address in `imgurl` to a file named by the current time.
 */
package com.minonix.iportal.mine;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.CustomDialog;
import com.minonix.iportal.view.SeuWebView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AboutUsActivity extends SudyActivity {

	private TextView titleNameTv;
	/**
	 * Counts title taps toward debug mode; it goes back to 0 whenever debug mode is switched on or
	 * off.
	 */
	private int clickCount = 0;
	private SeuWebView webView;
	/**
	 * SaveImage reads this field as the download address; the lambda in onCreate has a parameter
	 * of the same name, which does not assign this field.
	 */
	String imgurl;
	private CustomDialog mCustomDialog;
	/**
	 * Shared with ImageOptionDialog, where list position 0 means save and position 1 means the QR
	 * action; showDialog replaces it each time the dialog opens.
	 */
	ArrayAdapter<String> adapter;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 appends the QR option only when ImageUtil.isQR is true, so it lands at
			// position 1 after the save entry.
			if (msg.what == 0) {
				if(ImageUtil.isQR){
					adapter.add("识别二维码");
				}
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_about_us);

	}

	@Override
	protected void initWidght() {
		super.initWidght();
		setTitleName(getResources().getString(R.string.about_us));
		setTitleBack(true, 0);
		// The right-hand title text acts as the "close debug" button, so it is blank while debug
		// mode is off.
		if (SeuLogUtil.isLogDebug(getApplicationContext())) {
			setTitleRightText("关闭调试");
		} else {
			setTitleRightText("");
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		switch (id) {
			case R.id.title_name:
				click2DebugMode();

				break;
			case R.id.title_rightTv:
				// Turns debug off, resets the tap counter and re-runs initWidght so the right-hand
				// text is cleared.
				SeuLogUtil.setLogDebug(getApplicationContext(), false);
				clickCount = 0;
				toast(getResources().getString(R.string.tip_debug_model_closed));
				initWidght();
				break;
		}
	}

	/**
	 * Taps 1 to 6 raise clickCount to 6, and the seventh tap passes the >= 6 check and enables
	 * debug; taps are ignored while debug is already on.
	 */
	private void click2DebugMode() {
		if (SeuLogUtil.isLogDebug(getApplicationContext())) {
			return;
		}
		if (clickCount >= 6) {
			clickCount = 0;
			SeuLogUtil.setLogDebug(getApplicationContext(), true);
			toast(getResources().getString(R.string.tip_debug_model_opened));
			initWidght();
			// On API 23 and above, if drawing overlays is not yet allowed, opens the system
			// overlay permission screen for this package with request code 100.
			if (Build.VERSION.SDK_INT >= 23) {
				if (!Settings.canDrawOverlays(getApplicationContext())) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, 100);
				}
			}
		} else {
			clickCount++;
		}
	}

	/* 保存图片的类*/
	public class SaveImage extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				// The directory must exist before the FileOutputStream below opens a file inside
				// it.
				File file = new File(FileUtil.WEBVIEW_PICTURE_SOURCE);
				if (!file.exists()){
					file.mkdirs();
				}
				Date date = new Date();
				long currentTime = date.getTime();
				// Named by the current time in milliseconds, so each save gets a new name unless
				// two saves fall in the same millisecond.
				File imageFile = new File(FileUtil.WEBVIEW_PICTURE_SOURCE + "/" + currentTime + ".jpg");

				URL url = new URL(imgurl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(20000);
				InputStream inStream = null;
				// The stream is opened only on HTTP 200; any exception from connecting, reading or
				// writing is logged and the task still returns null.
				if (conn.getResponseCode() == 200) {
					inStream = conn.getInputStream();
				}

				// Copies in 4096-byte chunks until read returns -1 at end of stream.
				byte[] buffer = new byte[1024*4];
				int len ;
				FileOutputStream outStream = new FileOutputStream(imageFile);
				while ((len = inStream.read(buffer)) != -1) {
					outStream.write(buffer,0,len);
				}
				outStream.close();
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("className", AboutUsActivity.class.getSimpleName());
		values.put("eventId", "aboutUs");
		values.put("value", "关于我们");
		MobclickAgent.onEventObject(this, "aboutUs", values);
		titleNameTv = findViewById(R.id.title_name);
		titleNameTv.setOnClickListener(this);

		webView = findViewById(R.id.app_about_us_webview);
		webView.loadUrl(Urls.APP_ABOUT_US_URL);
		final AboutUsActivity activity = this;
		// When the web view reports an image URL, a thread is started with it and the options
		// dialog is shown at once, without waiting for the thread.
		webView.setmCallBack((imgurl)-> {
			new ImageUrlThread(activity, imgurl).start();
			showDialog();
		});
	}

	@Override
	public void onBackPressed() {
		// Back steps through the web history first and finishes only when no earlier page remains.
		if (webView.canGoBack()) {

			webView.goBack();
		} else {
			finish();
		}

	}
	/* 弹出对话框 */
	private void showDialog() {
		// A fresh adapter on each call keeps entries from building up across openings; it starts
		// with only the save option at position 0.
		adapter = new ArrayAdapter<String>(this, R.layout.item_dialog1);
		adapter.add("保存图片");
		mCustomDialog = new ImageOptionDialog(this, this, R.layout.custom_dialog);
		mCustomDialog.show();
	}
}
