/*
 * Activity that shows a pop-up picker whose list depends on the "option" extra. Option 1 lists
 * categories stored in preferences, and custom ones can be added or deleted through server calls.
 * Option 2 lists share targets from preferences with multi-select rules. Option 3 lists two fixed
 * sex entries. Option 4 lists row counts 1 to 6 plus a custom entry. Taps change the selection
 * flags in listData, and the confirm button returns the selection in the result intent or, for
 * option 4, saves it to preferences before closing.
 */
package com.minonix.iportal.mine;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.mine.contact.AttributesItem;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.xlistview.SimpleScrollListView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectTypeSharePopupWindow extends SudyActivity {

	private TextView confirmView;
	private TextView cancelView;
	private SimpleScrollListView simpleListView;

	/**
	 * Preselected values read from the launching intent; each stays null when its extra is missing
	 * or empty.
	 */
	private String typeSelect;
	private ArrayList<AttributesItem> sharesSelect;
	private String sexSelect;
	private String linesSelect;
	/**
	 * Backing list for the adapter; every change to it in this class is followed by
	 * notifyDataSetChanged.
	 */
	List<AttributesItem> listData = new ArrayList<AttributesItem>();

	SelectAttributesAdapter adapter;
	/**
	 * Sent as the "type" form field in both add and delete requests; null if the extra was absent
	 * or empty.
	 */
	private String fromType;
	/**
	 * Picks which list is loaded and how clicks and confirm behave (1 to 4); defaults to 1 when
	 * the extra is missing.
	 */
	int option = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_type_dialog);
		SeuUtil.hideActionBar(this);
		setTitle("");
		// initView must run before initData, because the loaders call adapter.notifyDataSetChanged
		// on the adapter that initView creates.
		initView();
		initData();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		confirmView = (TextView) findViewById(R.id.types_confirm);
		cancelView = (TextView) findViewById(R.id.types_concel);
		cancelView.setOnClickListener(cancelListener);
		confirmView.setOnClickListener(confirmListener);
		simpleListView = (SimpleScrollListView) findViewById(R.id.types_simplelitview);
		// The adapter is created over the still-empty listData; initData fills the list
		// afterwards.
		adapter = new SelectAttributesAdapter(this, listData, 1);
		simpleListView.setAdapter(adapter);
		simpleListView.setOnItemClickListener(itemClickListener);
		simpleListView.setOnItemLongClickListener(itemLongClickListener);
	}

	/**
	 * 退出界面
	 */
	private void exitActivity() {
		finish();
	}

	/**
	 * 读取传入参数并按选项加载数据
	 */
	private void initData() {
		// Clears the list first so that each loader starts from an empty list.
		listData.clear();
		option = getIntent().getIntExtra("option", 1);
		if (getIntent().getStringExtra("fromType") != null && !"".equals(getIntent().getStringExtra("fromType"))) {
			fromType = getIntent().getStringExtra("fromType");
		}
		if (option == 1) {
			if (getIntent().getStringExtra("typeSelect") != null && !"".equals(getIntent().getStringExtra("typeSelect"))) {
				typeSelect = getIntent().getStringExtra("typeSelect");
			}
			getTypeFromSharedPreference();
		} else if (option == 2) {
			if (getIntent().getSerializableExtra("shares") != null) {
				sharesSelect = (ArrayList<AttributesItem>) getIntent().getSerializableExtra("shares");
			}
			getShareFromSharedPreference();
		} else if (option == 3) {
			if ((getIntent().getStringExtra("sexSelect") != null) && (!"".equals(getIntent().getStringExtra("sexSelect")))) {
				sexSelect = getIntent().getStringExtra("sexSelect");
			}
			getSexData();
		} else if (option == 4) {
			if ((getIntent().getStringExtra("linesSelect") != null) && (!"".equals(getIntent().getStringExtra("linesSelect")))) {
				linesSelect = getIntent().getStringExtra("linesSelect");
			}
			getLinesData();
		}

	}

	/**
	 * 获取分类栏目
	 */
	private void getTypeFromSharedPreference() {

		// The stored value is expected to be a JSON array of objects with "name" and "allowDel";
		// the add and delete handlers write this same format back.
		String jsonString = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("types_other_attributes");
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(jsonString);
		} catch (JSONException e1) {
			e1.printStackTrace();
			SeuLogUtil.error(e1);
		}
		// If parsing fails, jsonArray stays null, so the list is left empty but the adapter is
		// still notified below.
		if (jsonArray != null) {
			JSONObject jsonObject = null;
			boolean isHasSelect = false;
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					jsonObject = jsonArray.getJSONObject(i);
					AttributesItem attributesItem = new AttributesItem();
					attributesItem.setName(jsonObject.get("name").toString());
					attributesItem.setAllowDel(Integer.parseInt(jsonObject.get("allowDel").toString()));
					// The name is compared exactly, so each entry whose name equals typeSelect is
					// selected.
					if (typeSelect != null && attributesItem.getName().equals(typeSelect)) {
						attributesItem.setSelect(true);
						isHasSelect = true;
					}
					listData.add(attributesItem);
				} catch (JSONException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}
			// Falls back to selecting the first entry. If the stored array is empty, nothing is
			// selected.
			if (!isHasSelect && !listData.isEmpty()) {
				listData.get(0).setSelect(true);
			}

		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 获取分享对象
	 */
	private void getShareFromSharedPreference() {
		String jsonString = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("shares_other_attributes");
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(jsonString);
		} catch (JSONException e1) {
			e1.printStackTrace();
			SeuLogUtil.error(e1);
		}
		// Unlike the category list, an unreadable share list closes the screen at once.
		if (jsonArray == null) {
			finish();
			return;
		}
		JSONObject jsonObject = null;
		boolean isHasSelect = false;
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				jsonObject = jsonArray.getJSONObject(i);
				AttributesItem attributesItem = new AttributesItem();
				attributesItem.setId(jsonObject.get("key").toString());
				attributesItem.setName(jsonObject.get("name").toString());
				listData.add(attributesItem);
			} catch (JSONException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
		// Membership uses AttributesItem's equals, so which items come back selected depends on
		// how that class compares items.
		if (sharesSelect != null && sharesSelect.size() > 0) {
			for (AttributesItem item : listData) {
				if (sharesSelect.contains(item)) {
					item.setSelect(true);
					isHasSelect = true;
				}
			}
		}
		// Falls back to the first entry. With no entries there is nothing to show, so the screen closes.
		if (listData.isEmpty()) {
			finish();
			return;
		}
		if (!isHasSelect) {
			listData.get(0).setSelect(true);
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * 点击其他地方，关闭这个activity
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	/**
	 * Asks the server to add a custom category. The local list and the stored preference change
	 * only when the response has result "1"; otherwise the server's reason is logged.
	 */
	final void addSelfDefineAtttributeNet(final String name) {

		RequestParams formParams = new RequestParams();
		formParams.put("type", fromType);
		formParams.put("value", name);
		formParams.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.AddUserSelfDefinAttribute_URL, formParams, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							// The new category becomes the only selected entry, so every existing
							// flag is cleared first.
							for (AttributesItem item : listData) {
								item.setSelect(false);
							}
							AttributesItem attributesItem = new AttributesItem();
							// The id is a fresh UUID that only lives in memory; the saved JSON
							// below keeps just name and allowDel.
							attributesItem.setId(SeuUtil.getUUID());
							attributesItem.setName(name);
							attributesItem.setAllowDel(1);
							attributesItem.setSelect(true);

							// Inserts before the current last entry so that entry stays at the
							// end, and assumes the list is not empty. Example: with 3 entries the
							// new item goes to index 2 and the old last item moves to index 3.
							listData.add(listData.size() - 1, attributesItem);
							// checkLimit returns true only for Integer.MAX_VALUE, so with 4
							// entries checkLimit(3) is false and nothing is removed.
							if (checkLimit(listData.size() - 1)) {
								listData.remove(listData.size() - 1);
							}
							adapter.notifyDataSetChanged();

							// Rewrites the whole stored category array from listData, so the next
							// load shows the added entry in the same order.
							JSONArray jsonArray = new JSONArray();
							for (AttributesItem item : listData) {
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("name", item.getName());
								jsonObject.put("allowDel", item.getAllowDel());
								jsonArray.put(jsonObject);
							}
							PreferenceUtil.getInstance(getApplicationContext()).savePersistUser(
									"types_other_attributes",
									jsonArray.toString());
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}

				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	/**
	 * Asks the server to delete a custom category. position is the index captured at long-press
	 * time and is used on the list as it stands when the response arrives.
	 */
	final void deleteSelfDefineAtttributeNet(final String name, final int position) {
		RequestParams formParams = new RequestParams();
		formParams.put("type", fromType);
		formParams.put("value", name);
		formParams.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.DeleteSelfDefinAttributeType_URL, formParams, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							// If the deleted entry was the selected one, index 0 is selected
							// before removal so that a selection remains.
							if (listData.get(position).isSelect()) {
								listData.get(0).setSelect(true);
							}
							listData.remove(position);
							adapter.notifyDataSetChanged();

							// Persists the shortened list in the same name/allowDel format that
							// getTypeFromSharedPreference reads.
							JSONArray jsonArray = new JSONArray();
							for (AttributesItem item : listData) {
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("name", item.getName());
								jsonObject.put("allowDel", item.getAllowDel());
								jsonArray.put(jsonObject);
							}
							PreferenceUtil.getInstance(getApplicationContext()).savePersistUser(
									"types_other_attributes",
									jsonArray.toString());
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}

				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	/**
	 * 长按条目
	 */
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			// 长按删除分类栏目
				final AttributesItem item = listData.get(position);
				// Deletion is offered only in the category list and only for entries with allowDel
				// 1.
				if (option == 1 && item.getAllowDel() == 1) {
					AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
						@Override
						public void onConfirm() {
							// Re-reads the item at confirm time, since the dialog stays open while
							// the list may change.
							final AttributesItem item = listData.get(position);
							deleteSelfDefineAtttributeNet(item.getName(), position);
						}
					}, "您正在删除这个自定义类别，确认继续？");
				}
			// Returns false, so the long press is reported as not consumed.
			return false;
		}
	};

	/**
	 * 取消按钮点击事件
	 */
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	/**
	 * 确认按钮点击事件
	 */
	private View.OnClickListener confirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// In option 1 the click handler keeps a single selection; if several were flagged, the
			// last one written would win.
			if (option == 1) {
				for (AttributesItem item : listData) {
					if (item.isSelect()) {
						intent.putExtra("typeSelect", item.getName());
					}
				}
			} else if (option == 2) {
				// Collects every selected share target; the list may be empty and is still
				// returned.
				ArrayList<AttributesItem> shareList = new ArrayList<AttributesItem>();
				for (AttributesItem item : listData) {
					if (item.isSelect()) {
						shareList.add(item);
					}
				}
				// Passed as a Serializable list, matching how the "shares" extra is read back in
				// initData.
				intent.putExtra("sharesSelect", shareList);
			} else if (option == 3) {
				for (AttributesItem item : listData) {
					if (item.isSelect()) {
						intent.putExtra("sexSelect", item.getName());
					}
				}
			} else if (option == 4) {
				// Option 4 returns no extras and saves the row count directly instead.
				for (AttributesItem item : listData) {
					if (item.isSelect()) {
						// Saves the text before "行", e.g. "3行" becomes "3".
						PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("indexAppRows", item.getName().split("行")[0]);
					}
				}
			}
			// RESULT_OK is set for every option, including when nothing was selected.
			setResult(RESULT_OK, intent);
			exitActivity();

		}
	};

	/**
	 * item点击事件
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			final AttributesItem item = listData.get(position);
			if (option == 1) {
				// Tapping the custom entry opens a naming dialog and does not change the
				// selection; other entries become the single selection.
				if (item.getName().equals("自定义")) {
					View dialogView = LayoutInflater.from(SelectTypeSharePopupWindow.this).inflate(R.layout.item_msg_group_dialog, null);
					final EditText editText = (EditText) dialogView.findViewById(R.id.edittext_edit);
					editText.setHint("类别名称");
					Editable ea = editText.getText();
					if (ea instanceof Spannable) {
						// Moves the cursor to the end of the current text.
						Selection.setSelection((Spannable) ea, ea.length());
					}

					TextView dialogTitle = (TextView) dialogView.findViewById(R.id.edittext_view);
					dialogTitle.setText("创建自定义类别名称");
					final TextView confirmBtn = (TextView) dialogView.findViewById(R.id.plsBtnConfirm);
					final TextView cancelBtn = (TextView) dialogView.findViewById(R.id.plsBtnCancel);
					final AlertDialog dialog = new AlertDialog.Builder(SelectTypeSharePopupWindow.this).create();
					dialog.setView(dialogView);
					dialog.show();
					View.OnClickListener btnlistenr = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch ((int) v.getId()) {
							case R.id.plsBtnConfirm:
								String name = editText.getText().toString().trim();
								// The trimmed name must have 1 to 20 characters and must not equal
								// an existing name exactly.
								if (name.length() == 0) {
									toast("请输入类别名称");
									return;
								}
								if (name.length() > 20) {
									toast("输入的长度超过最大长度");
									return;
								}
								if (name.length() > 0) {
									boolean selfhas = true;
									for (AttributesItem item : listData) {
										if (name.trim().equals(item.getName())) {
											selfhas = false;
										}
									}
									if (!selfhas) {
										toast("类别名称已经存在");
										return;
									}

									// The dialog closes before the request is sent; the list
									// updates only once the server answers with result "1".
									dialog.cancel();
									// 添加自定义发布类型
									addSelfDefineAtttributeNet(name);
								}
								break;
							case R.id.plsBtnCancel:
								dialog.cancel();
								break;
							}
						}
					};
					confirmBtn.setOnClickListener(btnlistenr);
					cancelBtn.setOnClickListener(btnlistenr);
				} else {
					for (AttributesItem lItem : listData) {
						lItem.setSelect(false);
					}
					item.setSelect(true);
				}
			} else if (option == 2) {
				{
					// Items with id "a" or "p" are exclusive choices: picking either clears all
					// other flags.
					if ("a".equals(item.getId())) {
						for (AttributesItem lItem : listData) {
							lItem.setSelect(false);
						}
						item.setSelect(true);
					} else if ("p".equals(item.getId())) {
						for (AttributesItem lItem : listData) {
							lItem.setSelect(false);
						}
						item.setSelect(true);
					} else {
						for (AttributesItem lItem : listData) {
							// Any other item toggles, and it first clears "a" and "p" so they
							// never mix with individual picks.
							if ("a".equals(lItem.getId()) || "p".equals(lItem.getId())) {
								lItem.setSelect(false);
							}
						}
						item.setSelect(!item.isSelect());
						boolean isSelectedMyFriend = false;
						for (AttributesItem lItem : listData) {
							if (lItem.isSelect()) {
								isSelectedMyFriend = true;
								break;
							}
						}
						// If the toggle left nothing selected, "p" is selected again. Example:
						// with only item x selected, tapping x clears it, and "p" becomes
						// selected.
						if (!isSelectedMyFriend) {
							for (AttributesItem lItem : listData) {
								if ("p".equals(lItem.getId())) {
									lItem.setSelect(true);
									break;
								}
							}
						}
					}
				}
			} else if (option == 3) {
				for (AttributesItem lItem : listData) {
					lItem.setSelect(false);
				}
				item.setSelect(true);
			} else if (option == 4) {
				// The custom row-count entry opens a numeric dialog; the other entries become the
				// single selection.
				if (item.getName().equals("自定义")) {
					View dialogView = LayoutInflater.from(SelectTypeSharePopupWindow.this).inflate(R.layout.item_msg_group_dialog, null);
					final EditText editText = (EditText) dialogView.findViewById(R.id.edittext_edit);
					editText.setHint("请输入首页应用行数");
					editText.setInputType(InputType.TYPE_CLASS_NUMBER);
					Editable ea = editText.getText();
					if (ea instanceof Spannable) {
						Selection.setSelection((Spannable) ea, ea.length());
					}

					TextView dialogTitle = (TextView) dialogView.findViewById(R.id.edittext_view);
					dialogTitle.setText("首页应用行数");
					final TextView confirmBtn = (TextView) dialogView.findViewById(R.id.plsBtnConfirm);
					final TextView cancelBtn = (TextView) dialogView.findViewById(R.id.plsBtnCancel);
					final AlertDialog dialog = new AlertDialog.Builder(SelectTypeSharePopupWindow.this).create();
					dialog.setView(dialogView);
					dialog.show();
					View.OnClickListener btnlistenr = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch ((int) v.getId()) {
							case R.id.plsBtnConfirm:
								String name = editText.getText().toString().trim();
								// Accepts 1 or 2 characters that parse to 1 through 9. Example:
								// "12" passes the length check but is rejected as 12 >= 10, while
								// "05" parses to 5 and is accepted.
								if (name == null || name.equals("") || name.length() > 2) {
									toast("输入不合法，请输入10以内数字");
									return;
								} else {
									int rows = Integer.parseInt(name);
									if (rows >= 10 || rows < 1) {
										toast("请输入10以内数字");
										return;
									}
								}

								dialog.cancel();
								// Saves the trimmed text itself, so "05" is stored as "05", not
								// "5".
								PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("indexAppRows", name);
								// Confirming a custom count closes the screen right away and skips
								// the confirm button.
								setResult(RESULT_OK);
								finish();
								break;
							case R.id.plsBtnCancel:
								dialog.cancel();
								break;
							}
						}
					};
					confirmBtn.setOnClickListener(btnlistenr);
					cancelBtn.setOnClickListener(btnlistenr);
				} else {
					for (AttributesItem lItem : listData) {
						lItem.setSelect(false);
					}
					item.setSelect(true);
				}
			}

			// Refreshes the list after every click, including when only a dialog was opened.
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Builds the two fixed entries and preselects the one whose trimmed name equals trimmed
	 * sexSelect. Example: " 女 " matches the second entry; with no match the first entry is
	 * selected.
	 */
	private void getSexData() {
		AttributesItem item1 = new AttributesItem();
		item1.setId("1");
		item1.setName("男");
		listData.add(item1);
		AttributesItem item2 = new AttributesItem();
		item2.setId("2");
		item2.setName("女");
		listData.add(item2);

		boolean isHasSelect = false;
		if (sexSelect != null && !sexSelect.equals("")) {
			for (AttributesItem item : listData) {
				if (item.getName().trim().equals(sexSelect.trim()))
				{
					item.setSelect(true);
					isHasSelect = true;
					break;
				}
			}
		}

		if (!isHasSelect) {
			listData.get(0).setSelect(true);
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Builds entries "1行" to "6行" with ids "1" to "6", followed by the custom entry with id "7".
	 */
	private void getLinesData() {
		for (int i = 1; i < 7; i++) {
			AttributesItem item = new AttributesItem();
			item.setId("" + i);
			item.setName(i +"行");
			listData.add(item);
		}
		AttributesItem item = new AttributesItem();
		item.setId("7");
		item.setName("自定义");
		listData.add(item);

		// linesSelect is the bare number, so "3" matches "3行". Unlike the other lists, nothing is
		// selected when there is no match, so confirm would then save nothing.
		if (linesSelect != null && !linesSelect.equals("")) {
			for (AttributesItem lItem : listData) {
				if (lItem.getName().trim().equals(linesSelect.trim()+"行")) {
					lItem.setSelect(true);
					break;
				}
			}
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Returns true only when length equals Integer.MAX_VALUE; any other value gives false.
	 */
	private boolean checkLimit(int length) {
		if(length==Integer.MAX_VALUE){
			return true;
		}else{
			return false;
		}
	}
}
