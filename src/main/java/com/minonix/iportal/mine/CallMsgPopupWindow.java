/*
 * Shows a list of call options built from Intent extras: one entry per number split out of
 * phoneNum, or a call entry plus an SMS entry when type is "callMsg". Tapping an entry opens the
 * dialer or SMS app and closes the window, and the cancel view or an unhandled touch also closes
 * it. initView must run before initIntent, because initIntent fills `list` and notifies the
 * adapter that initView creates.
 */
package com.minonix.iportal.mine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.SeuUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CallMsgPopupWindow extends SudyActivity {

	private TextView cancelView = null;
	private ListView dataListView = null;
	private CallAdapter adapter = null;
	boolean isManyNumber;
	String phoneNum;
	String type = null;
	/**
	 * Backing list for CallAdapter; initIntent fills it and the item listener reads it by
	 * position.
	 */
	private List<CallItem> list = new ArrayList<CallItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_msg_dialog);
		SeuUtil.hideActionBar(this);
		setTitle("");
		initView();
		initIntent();


	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch not handled by a child view closes the window.
		finish();
		return true;
	}

	private void initIntent() {
		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		isManyNumber = intent.getBooleanExtra("isManyNumber", false);
		phoneNum = intent.getStringExtra("phoneNum");
		if (isManyNumber) {
			// Splits on ASCII comma, vertical bar or fullwidth comma, so "123,456|789" gives three
			// entries, each labelled with its own number; "1,,2" also gives an empty middle entry.
			String[] strArray = Pattern.compile("(\\,)|(\\|)|(\\，)").split(phoneNum);
			for (int i = 0; i < strArray.length; i++) {
				CallItem item = new CallItem();
				item.setName(strArray[i]);
				item.setType(1);
				list.add(item);
			}
		} else {
			CallItem item = new CallItem();
			item.setName("拨打电话");
			item.setType(1);
			list.add(item);

			// The SMS option is offered only in single-number mode and only when type is
			// "callMsg".
			if (type != null && type.equals("callMsg")) {

				CallItem item1 = new CallItem();
				item1.setName("发送短信");
				item1.setType(2);
				list.add(item1);
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void initView() {
		cancelView = (TextView) findViewById(R.id.cancel_view);
		dataListView = (ListView) findViewById(R.id.list_view);
		cancelView.setOnClickListener(cancelListener);
		adapter = new CallAdapter(getApplicationContext(), list);
		dataListView.setAdapter(adapter);
		dataListView.setOnItemClickListener(itetmListener);

	}

	private class CallItem {
		private String name;
		private int type;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}
	}

	private View.OnClickListener cancelListener = (v)->{
			finish();
	};

	private AdapterView.OnItemClickListener itetmListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = null;
			// Without a phoneNum extra a tap does nothing and the window stays open.
			if (phoneNum == null) {
				return;
			}
			// In multi-number mode the tapped label is the number dialed; otherwise type 1 dials
			// phoneNum and type 2 opens SMS to it.
			if (isManyNumber)
				intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + list.get(position).getName()));
			else {
				if (list.get(position).getType() == 1)
					intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum));
				else
					intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNum));
			}
			startActivity(intent);
			finish();
		}
	};

	@SuppressLint("InflateParams")
	public class CallAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private List<CallItem> data = null;
		private Context ctx = null;

		public CallAdapter(Context ctx, List<CallItem> data) {
			this.ctx = ctx;
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; clicks are resolved by position only.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			inflater = LayoutInflater.from(ctx);
			// Reads the activity's `list`, the same list passed in as `data`.
			CallItem item = list.get(position);
			ViewHolder holder;
			// Rows are reused through the ViewHolder tag, so findViewById runs once per inflated
			// row.
			if (convertView == null) {
				// 使用自定义的item_call_dialog作为Layout
				convertView = inflater.inflate(R.layout.item_call_dialog, null);
				holder = new ViewHolder();
				holder.optionNameView = (TextView) convertView.findViewById(R.id.item_call_view);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.optionNameView.setText(item.getName());
			return convertView;
		}

		private class ViewHolder {
			TextView optionNameView;
		}

	}
}
