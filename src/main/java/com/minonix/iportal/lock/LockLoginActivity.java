/*
 * Gesture unlock screen that opens MainActivity on a correct pattern. After five wrong patterns or
 * a tap on forget, it clears the stored gesture, runs ExitUtil.exitClear and sends the user to a
 * login screen. The anonymous-visit button runs the same cleanup and then opens MainActivity, or
 * LoginActivity when Urls.MustLogin is 1 and no user remains. Dialog-style login is started with
 * request code 3002, and onActivityResult moves on to MainActivity only on RESULT_OK.
 */
package com.minonix.iportal.lock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.OauthLoginActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.RelativelyLoginActivity;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.AnimationUtil;
import com.minonix.iportal.util.ExitUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.CircleImageView;
import com.minonix.iportal.view.GestureLockView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class LockLoginActivity extends SudyActivity {
	private TextView tipRed;
	private TextView tipBlack;
	private TextView forgetPwd;
	private TextView anonyVisit;
	private GestureLockView lpwv;
	/**
	 * Remaining wrong tries for this instance; it is decremented on each failed gesture and never
	 * reset.
	 */
	private int count = 5;
	private long userId;
	private CircleImageView iconHead;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window mode is set before super.onCreate and setContentView: API 28 and up lay out
		// into the short-edge cutout, while older versions go fullscreen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			final WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(lp);
		}else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onCreate(savedInstanceState);
		Map<String, Object> map = new HashMap<>();
		map.put("className","LockLoginActivity"); //标注点的类名
		map.put("eventId","signalPassword");
		map.put("value","手势密码");
		// Reports a signalPassword event to Umeng analytics each time this screen is created.
		MobclickAgent.onEventObject(LockLoginActivity.this, "signalPassword", map);
		setContentView(R.layout.activity_lock_login);

		tipRed = (TextView) findViewById(R.id.lock_log_tip_red);
		tipBlack = (TextView) findViewById(R.id.lock_log_tip_black);
		forgetPwd = (TextView) findViewById(R.id.forget_pwd);
		forgetPwd.setOnClickListener(forgetLockListener);
		anonyVisit = (TextView) findViewById(R.id.anony_visit);
		// With MustLogin 1 the anonymous button is relabelled to exit, but it still runs
		// anonyVisit.
		if(Urls.MustLogin == 1){
			anonyVisit.setText("退出");
		}
		anonyVisit.setOnClickListener(anonyVisitListener);
		
		userId = SeuMobileUtil.getCurrentUserId();
		
		iconHead = (CircleImageView) findViewById(R.id.lock_icon_head);
		User user = SeuMobileUtil.getCurrentUser();

		ShowHeadUtil.getInstance(getApplicationContext()).showContactListHead(user, iconHead);
		
		lpwv = (GestureLockView) findViewById(R.id.loginView);
		lpwv.setLogSetTag(1);
		lpwv.setOnCompleteListener(password -> {
			// An empty gesture does not count as a failure; the view is only cleared.
			if (password.length() == 0) {
				lpwv.clearPassword(100);
			} else {
				if (lpwv.verifyPassword(LockLoginActivity.this, password)) {//手势密码正确
					lpwv.clearPassword();
					startActivity(new Intent(LockLoginActivity.this, MainActivity.class));
					finish();
				} else {
					// Each wrong pattern lowers count: the first makes it 4 and the tip reads
					// "还可以再试4次". The fifth makes it 0, starts reLogin and hides both tips, while
					// markError and clearPassword below still run.
					count--;
					if (count < 1) {
						reLogin();
					}
					tipBlack.setText("5次失败后，需要重新登录");
					if (count == 0) {
						tipRed.setVisibility(View.GONE);
						tipBlack.setVisibility(View.GONE);
					} else {
						AnimationUtil.shakeForLeftRight(LockLoginActivity.this.tipRed);
						tipRed.setText("密码错误，还可以再试" + count + "次");
						tipRed.setTextColor(Color.RED);
					}
					lpwv.markError();
					lpwv.clearPassword(500);
				}
			}

		});
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private View.OnClickListener forgetLockListener = v -> reLogin();

	/**
	 * Shared by the forget link and the fifth failure. The stored gesture for this user is nulled
	 * and the listener is attached before exitClear starts the cleanup.
	 */
	private void reLogin() {
		ExitUtil exitUtil = new ExitUtil(LockLoginActivity.this, "正在跳转...");
		exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {

			@Override
			public void onDone() {
				// A login screen opens only when the login type is not 1; with type 1, onDone does
				// nothing and this screen stays up.
				if (SeuMobileUtil.getLoginType(LockLoginActivity.this.getApplicationContext()) != 1) {
					String loginType = PreferenceUtil.getInstance(LockLoginActivity.this.getApplicationContext()).queryPersistSysString("loginType");
					if(Urls.IsUseDialogStyleLogin == 1){
						Intent intent ;
						// A persisted loginType of WebView picks the OAuth screen; any other
						// value, including null, picks RelativelyLoginActivity.
						if ("WebView".equals(loginType)) {
							intent = new Intent(LockLoginActivity.this, OauthLoginActivity.class);
						}else {
							intent = new Intent(LockLoginActivity.this, RelativelyLoginActivity.class);
						}
						intent.putExtra("toClass", MainActivity.class.getName());
						intent.putExtra("isGestureLock", true);
						intent.putExtra("logBeforeUserId", userId);
						// Unlike the LoginActivity branch, this one keeps the lock screen alive
						// and waits for request code 3002.
						startActivityForResult(intent, 3002);
					}else {
						Intent intent = new Intent(LockLoginActivity.this, LoginActivity.class);
						intent.putExtra("toClass", MainActivity.class.getName());
						intent.putExtra("isGestureLock", true);
						intent.putExtra("logBeforeUserId", userId);
						// gone at once, this screen waits for no result: the login sets the new gesture
						startActivity(intent);
						finish();
					}
				}
			}

			@Override
			public void onFail() {

			}
		});
		PreferenceUtil.getInstance(this).savePersistSys("gestureLock" + userId, null);
		exitUtil.exitClear(userId);
	}

	private View.OnClickListener anonyVisitListener = v -> anonyVisit();

	private void anonyVisit() {
		ExitUtil exitUtil = new ExitUtil(LockLoginActivity.this, "正在匿名访问。。。");
		exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {

			@Override
			public void onDone() {
				User user = SeuMobileUtil.getCurrentUser();
				// With MustLogin 1 and no current user after the cleanup, LoginActivity opens
				// instead of MainActivity.
				if(Urls.MustLogin==1&&user==null){
					Intent intent = new Intent(LockLoginActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
				}else {
					Intent intent = new Intent(LockLoginActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			}

			@Override
			public void onFail() {

			}
		});
		exitUtil.exitClear(userId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 3002 with RESULT_OK continues; any other result leaves this screen up.
		if (resultCode == Activity.RESULT_OK && requestCode == 3002) {
			Intent intent = new Intent(LockLoginActivity.this, MainActivity.class);
			startActivity(intent);
			LockLoginActivity.this.finish();
		}
	}

}
