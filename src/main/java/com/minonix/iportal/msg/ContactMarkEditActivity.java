/*
 * Edits the remark shown for a contact and saves it to the server and the local database. The
 * contact is a user when fromType is "user", and a friend for any other or missing fromType.
 * initView reads the current remark and id from the intent extras, sets a limit of 20 or 8
 * characters, and a text watcher keeps a live counter. Tapping the title's right text runs
 * confirmMark, which checks the limit and the in-flight flag before updateFriendNoteName posts to
 * the endpoint for that kind of contact. On success the matching local table is updated, the
 * trimmed remark is returned and the activity finishes.
 */
package com.minonix.iportal.msg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;

import cz.msebera.android.httpclient.Header;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactMarkEditActivity extends SudyActivity {
	private EditText markEt;
	private ImageView clearIv;
	private TextView markCountTv;
	private String remark = "";
	private long userId = 0;
	private ProgressDialog progressDialog;
	private DBHelper dbHelper = null;
	private String fromType;

	/**
	 * Created on first use and reused by both local updates after a save.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	/**
	 * False while a save request is pending.
	 */
	private boolean clickable = true;
	/**
	 * Set in initView: 20 for users, 8 for friends; used by both the counter and the submit check.
	 */
	private int maxLength;

	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_contact_mark_edit);
	}

	@Override
	protected void initWidght() {
		super.initWidght();

		setTitleName("修改备注");

		setTitleBack(true, 0);
		setTitleRightText("确定");

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	private void initView() {
		markEt = (EditText) findViewById(R.id.remark_cd_edit);
		clearIv = (ImageView) findViewById(R.id.remark_cd_clear);
		markCountTv = (TextView) findViewById(R.id.remark_cd_count);
		// 初始化数据
		Intent intent = getIntent();
		// Expects the intent to carry extras; remark may be absent and is then treated as empty
		// for the cursor and the counter.
		remark = intent.getExtras().getString("remark");
		userId = intent.getExtras().getLong("userId");
		if(intent.getExtras().getString("fromType")!=null){
			fromType = intent.getExtras().getString("fromType");
		}
		if (fromType != null && fromType.equals("user")) {
			maxLength=20;
		}else {
			maxLength=8;
		}
		if (fromType != null && fromType.equals("user")) {
			markEt.setHint(getResources().getString(R.string.tip_contacter_hint));
		}else {
			markEt.setHint(getResources().getString(R.string.tip_friend_hint));
		}
        if (remark != null) {
            markEt.setText(remark);
        }
        // Puts the cursor after the existing text, or at 0 when there is none.
        markEt.setSelection(remark == null ? 0 : remark.length());
		markEt.setHorizontallyScrolling(true);
		clearIv.setOnClickListener(view -> markEt.getText().clear());
		markCountTv.setText((remark != null ? remark.length()
				: 0) + "/" + maxLength);
		// Added after setText, so loading the initial remark doesn't go through the watcher; the
		// counter set just above covers that case.
		markEt.addTextChangedListener(watcher);
	}

	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Counts the raw text, spaces included. Text over the limit is not blocked, only shown
			// in red: 10 characters with limit 8 shows the overflow message with 10/8.
			int len = s.toString().length();
			if (len > 0) {
				clearIv.setVisibility(View.VISIBLE);
			} else {
				clearIv.setVisibility(View.GONE);
			}
			if (len > maxLength) {
				markCountTv.setText("内容超过!"+len+"/" + maxLength);
				markCountTv.setTextColor(getResources().getColor(R.color.red_tip));
			} else {
				markCountTv.setText(len+"/" + maxLength);
				markCountTv.setTextColor(getResources().getColor(R.color.fun_window_pressed));
			}
		}
	};

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.title_rightTv:
			// 确定
			confirmMark(v);
			break;
		default:
			break;
		}
	}

	private void confirmMark(View v) {

        SoftInputUtil.hideSoftInput(v);

		// The trimmed length is compared, so eight letters plus trailing spaces pass the friend
		// limit of 8 even though the counter shows more.
		if (markEt.getText().toString().trim().length() > maxLength) {
			toast("字数过长");
			return;
		}

		// clickable blocks a second submission while a request is in flight. It is set back to
		// true when the request completes; on success the activity finishes.
		if(!clickable){
			return;
		}

		clickable = false;
		// The untrimmed text is sent; only the result extra below is trimmed.
		updateFriendNoteName(markEt.getText().toString());

	}

	private void updateFriendNoteName(final String noteName) {
		RequestParams params = new RequestParams();
		String url = null;
		// Users and friends use different endpoints and parameter names, but the same text and id.
		if (fromType != null && fromType.equals("user")) {
			url = Urls.AddUserRemark_URL;
			params.put("remark",noteName);
			params.put("userId",userId);
		}else {
			url = Urls.Update_Friend_By_Id_URL;
			params.put("noteName",noteName);
			params.put("friendId",userId);
		}
		params.setNeedLogin(true);
    	// The dialog is not created once the activity is finishing, which is why both handlers
    	// check it for null.
    	if (!this.isFinishing()) {
        	progressDialog = CommonProgressDialog.createCommonProgressDialog(ContactMarkEditActivity.this, progressDialog, getResources().getString(R.string.tip_update_remark_ing));
    	}
		SeuHttpClient.getClient().post(url, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						// Re-enables saving so the user can retry after a failed request.
						clickable = true;

					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						clickable = true;
						if (response != null) {
							try {
								// Only a result of "1" counts as success. Otherwise the reason
								// field is logged and the activity stays open for another try, and
								// a missing field throws JSONException, which is logged.
								if (response.getString("result").equals("1")) {
									toast("修改成功");
									
							        if (fromType!=null&&fromType.equals("user")) {
							        	//更新联系人备注
							        	 try {
											// Keeps the local user row in step with the server; if
											// this update fails it is only logged, and the save
											// still finishes normally.
											getHelper().getUserDao().executeRaw("update t_m_user set remark=? where id=?", noteName,""+userId);
										} catch (SQLException e) {
											e.printStackTrace();
											SeuLogUtil.error(e);
										}

									}
							        else {
							        	//update friend_list_version+1
							        	String friend_list_str = PreferenceUtil
												.getInstance(getApplicationContext())
												.queryPersistUserString("friend_list_version");
							        	// Bumps the stored friend list version when one exists:
							        	// "7" is parsed, 7 + 1 is added before the string is
							        	// joined, and "8" is saved. An absent or empty value is
							        	// left as it is.
							        	if (friend_list_str!=null&&!friend_list_str.equals("")) {
							        		int list_version = Integer.parseInt(friend_list_str);
											friend_list_str = list_version + 1 + "";
											PreferenceUtil
													.getInstance(getApplicationContext())
													.savePersistUser(
															"friend_list_version",
															friend_list_str);
										}
							        	
									
							        //	这里要根据这个好友userid来更新db的notename
							        	if (noteName!=null) {
											try {
												getHelper().getFriendDao().executeRaw("update t_m_friend set remark=? where id=?", noteName,""+userId);
												
											} catch (SQLException e) {
												e.printStackTrace();
												SeuLogUtil.error(e);
											}	
										}
								        
									}
									
									// Returns the trimmed remark to the caller with RESULT_OK.
									Intent data = new Intent();
									data.putExtra("remark", markEt.getText()
											.toString().trim());
									setResult(RESULT_OK, data);
									finish();
								} else {
									SeuLogUtil.error(TAG,
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(e);
							}
						}
						// The base handler runs last, after the local updates and after finish has
						// been called.
						super.onSuccess(statusCode, headers, response);
					}

				});
	}

}
