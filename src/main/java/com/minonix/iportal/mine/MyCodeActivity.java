/*
 * Shows the current user's avatar, login name, name and a QR code. onCreate logs an analytics
 * event and looks up the views. If there is no current user it closes the screen; otherwise it
 * fills in the user details and starts CodeTask. CodeTask builds the QR bitmap off the UI thread
 * from the login name and user id, then puts it into codeView.
 */
package com.minonix.iportal.mine;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.CircleImageView;
import com.minonix.zxing.encoding.QRCodeEvents;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class MyCodeActivity extends SudyActivity {

	private CircleImageView userImage; // 头像
	private TextView loginName; // 用户名
	private TextView userName; // 姓名
	private ImageView codeView;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_mine_code);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        // Uses a white back icon, which matches the white title and the toolbar in the primary
        // color.
        setTitleBack(true, R.drawable.nav_back_white);
        setTitleName("我的二维码");
        setTitleNameColor(ContextCompat.getColor(MyCodeActivity.this, R.color.white));
		setToolBarColor(R.color.primaryColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("className", "MyCodeActivity");
		map.put("eventId", "mycode"); // 我的二维码
		map.put("value", "我的二维码");
		MobclickAgent.onEventObject(activity, "mycode", map);
		userImage = (CircleImageView) findViewById(R.id.userHead_iv);
		loginName = (TextView) findViewById(R.id.loginName);
		userName = (TextView) findViewById(R.id.userName);
		codeView = (ImageView) findViewById(R.id.my_code);
		User user = SeuMobileUtil.getCurrentUser();
		if (user == null) {
			// finish with return stops onCreate before anything below tries to use a null user.
			finish();
			return;
		}
		ShowHeadUtil.getInstance(getApplicationContext()).showContactListHead(
				user, userImage);
		userName.setText(user.getUserName());
		loginName.setText(user.getLoginName());
		String loginNameStr = user.getLoginName();
		// The id is turned into a String because doInBackground casts both arguments to String.
		new CodeTask().execute(loginNameStr, user.getId() + "");
	}

	class CodeTask extends AsyncTask<Object, Object, Bitmap> {
		@Override
		protected Bitmap doInBackground(Object... params) {
			// Runs on a background thread, so building the code image does not block the UI.
			return QRCodeEvents.loadQRcode((String) params[0], (String) params[1]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// onPostExecute runs on the UI thread, so the bitmap can be put into the view
			// directly.
			codeView.setImageBitmap(result);
			super.onPostExecute(result);
		}

	}
}
