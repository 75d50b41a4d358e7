/*
 * Sets up a gesture in two steps: the first pattern is stored, and a matching second one is saved
 * through GestureLockView.resetPassWord. A match returns RESULT_OK with isOn true, opening
 * MainActivity first when isGestureLock was passed. A mismatch marks the error and waits for
 * another confirmation draw.
 */
package com.minonix.iportal.lock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.CircleImageView;
import com.minonix.iportal.view.GestureLockView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class LockRegisterActivity extends SudyActivity {
	/**
	 * True until the first pattern is taken and never set back, so every later draw is compared
	 * with that first pattern.
	 */
	private boolean firstPasswordFlag = true;
	private String password;
	private TextView tip;
	private GestureLockView lpwv;
	private boolean isGestureLock;
	private CircleImageView iconHead;

	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_lock_register);
	}

	@Override
	protected void initWidght() {
		super.initWidght();
		setTitleName("修改手势密码");
		setTitleBack(true, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Map<String, Object> map = new HashMap<>();
		map.put("className","LockRegisterActivity"); //标注点的类名
		map.put("eventId","changeSignalPassword");
		map.put("value","修改手势");
		MobclickAgent.onEventObject(LockRegisterActivity.this, "changeSignalPassword", map);
		
		isGestureLock = getIntent().getBooleanExtra("isGestureLock", false);
		lpwv = (GestureLockView) findViewById(R.id.registerview);
		lpwv.setLogSetTag(2);
		tip = (TextView) findViewById(R.id.tip);
		tip.setText("请绘制解锁图案，至少连接三个点");
		
		iconHead = (CircleImageView) findViewById(R.id.lock_icon_head);
		User user = SeuMobileUtil.getCurrentUser();

		ShowHeadUtil.getInstance(getApplicationContext()).showContactListHead(user, iconHead);

		// The confirm check runs before the first-draw check, so the draw that clears the flag is
		// not compared with itself. For example, 1-2-3 is stored first, then a second 1-2-3 is
		// saved, while 1-2-4 gets the mismatch toast.
		lpwv.setOnCompleteListener(password -> {
			if (!firstPasswordFlag) {
				if (this.password != null && password.equals(this.password)) {
					// Whichever toast resetPassWord leads to, the screen then finishes with the OK
					// result.
					if (lpwv.resetPassWord(this.password, LockRegisterActivity.this)) {
						toast("设置成功");
					} else {
						toast("设置失败，请先登录再设置");
					}
					if (isGestureLock) {
						startActivity(new Intent(getApplicationContext(), MainActivity.class));
					}
					Intent intent = new Intent();
					intent.putExtra("isOn", true);
					setResult(Activity.RESULT_OK, intent);
					finish();
				} else {
					toast("与上一次绘制图案不一致");
					lpwv.markError();
					lpwv.clearPassword(1000);
				}
			}
			if (firstPasswordFlag) {
				tip.setText("确认解锁图案");
				this.password = password;
				this.firstPasswordFlag = false;
				lpwv.clearPassword(500);
			}
		});
	}

}
