/*
 * Shows the forced-offline notice with two actions, leaving and logging in again. Each action runs
 * an ExitUtil cleanup for the user id captured at creation and moves on only when its done
 * callback fires. Leaving opens MainActivity with showType 2, while logging in again opens
 * LoginActivity unless the login type is 1. Per-action flags ignore repeat taps while a cleanup
 * runs, and startSelfActivity supplies the time and device text for the tip.
 */
package com.minonix.iportal.lock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.ExitUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;

public class ForceOfflineActivity extends SudyActivity {
	private TextView exitView;
	private TextView reloginView;
	private LinearLayout offlineLayout;
	private long userId;
	private TextView forceOfflineTipView;
	private String date;
	private String fromDeviceName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once here, so both cleanups use this id rather than reading the current user again
		// later.
		userId = SeuMobileUtil.getCurrentUserId();
		initView(savedInstanceState);
		dealIntent();
	}

	private boolean isExiting = false;
	private boolean isRelogining = false;

	private void dealIntent() {
		Intent intent = getIntent();
		// The tip is rewritten only when both extras are present; otherwise the layout's own text
		// stays.
		if (intent.getStringExtra("date")!=null&&intent.getStringExtra("fromDeviceName")!=null) {
			date = intent.getStringExtra("date");
			fromDeviceName = intent.getStringExtra("fromDeviceName");
			forceOfflineTipView.setText("您的账号于" + date + "在另一台" + fromDeviceName + "手机登录。");
		}
	}

	private void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_offline);
		SeuUtil.hideActionBar(this);
		exitView = (TextView) findViewById(R.id.exit_view);
		reloginView = (TextView) findViewById(R.id.relogin_view);
		offlineLayout = (LinearLayout) findViewById(R.id.offline_layout);
		forceOfflineTipView = (TextView) findViewById(R.id.force_offline_tip_view);
		if(Urls.TargetType == 316 || Urls.MustLogin == 1){
			//强制离线时也不显示【离开】按钮，因为不能匿名访问
			exitView.setVisibility(View.GONE);
		}
		exitView.setOnClickListener(exitListener);
		reloginView.setOnClickListener(reloginListener);
	}

	private View.OnClickListener exitListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Ignores double taps; the flag is cleared in both onDone and onFail, so a failed
			// cleanup lets the user tap again.
			if (isExiting) {
				return;
			}
			offlineLayout.setVisibility(View.GONE);
			isExiting = true;
			ExitUtil exitUtil = new ExitUtil(ForceOfflineActivity.this);
			exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {
				@Override
				public void onDone() {
					isExiting = false;
					Intent intent = new Intent(ForceOfflineActivity.this,
							MainActivity.class);
					// The static is set before startActivity so it is already in place when the
					// new MainActivity starts.
					MainActivity.showType = 2;
					startActivity(intent);
					finish();
				}
				@Override
				public void onFail() {
					isExiting = false;
				}
			});
			exitUtil.exitClear(userId);
		}

	};

	private View.OnClickListener reloginListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if (isRelogining) {
				return;
			}
			offlineLayout.setVisibility(View.GONE);
			isRelogining = true;
			ExitUtil exitUtil = new ExitUtil(ForceOfflineActivity.this);
			exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {
				@Override
				public void onDone() {
					isRelogining = false;
					finish();
					// With login type 1 no intent is built, so this screen just closes.
					Intent intent = null;
					if (SeuMobileUtil
							.getLoginType(ForceOfflineActivity.this) == 1) {
					} else {
						intent = new Intent(ForceOfflineActivity.this,
								LoginActivity.class);
					}
					if (intent != null) {
						intent.putExtra("fromOffline", true);
						startActivity(intent);
					}
				}

				@Override
				public void onFail() {
					isRelogining = false;
				}
			});
			exitUtil.offlineRelogExitClear(userId);
		}
	};

	public static void startSelfActivity(Context ctx, String date,
			String fromDeviceName) {
		Intent intent = new Intent(ctx, ForceOfflineActivity.class);
		intent.putExtra("date", date);
		intent.putExtra("fromDeviceName", fromDeviceName);
		// NEW_TASK lets callers pass a non-Activity context, which Android requires for
		// startActivity from such a context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Back only closes the screen and runs no ExitUtil cleanup.
		finish();
	}
}
