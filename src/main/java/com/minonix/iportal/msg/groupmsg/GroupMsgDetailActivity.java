/*
 * Shows one group message, found by the "gid" extra in the local database that the list screen
 * fills: its full date, receiver names and text content. Nothing is fetched from the network; if
 * the id is absent from the table or the query fails, the three views stay empty.
 */
package com.minonix.iportal.msg.groupmsg;

import android.os.Bundle;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.GroupSendMessage;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.xml.Dom;

import java.sql.SQLException;

public class GroupMsgDetailActivity extends SudyActivity
{

	private TextView timeView, receiverView, contentView;

	private String gid;

	private Dao<GroupSendMessage, String> groupMsgDao;

	private DBHelper dbHelper;

	private DBHelper getDBHelper()
	{
		if (dbHelper == null)
		{
			dbHelper = DBHelper.getInstance(getApplicationContext());

		}
		return dbHelper;
	}

	@Override
	protected void setRootView()
	{
		super.setRootView();

		setContentView(R.layout.activity_goupmessage_detail);

	}

	@Override
	protected void initWidght()
	{
		super.initWidght();
		setTitleBack(true, R.drawable.nav_back_white);
		setTitleNameColor(ContextCompat.getColor(GroupMsgDetailActivity.this, R.color.white));
		setToolBarColor(R.color.primaryColor);
		setTitleName("消息详情");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		timeView = (TextView) findViewById(R.id.time_view);
		contentView = (TextView) findViewById(R.id.content_view);
		receiverView = (TextView) findViewById(R.id.receiver_view);
		initData();

	}

	private void initData()
	{
		// The id comes from the list screen's item click. A message removed from the table by a
		// later refresh is no longer found.
		gid = getIntent().getStringExtra("gid");
		GroupSendMessage gsm = null;
		try
		{
			groupMsgDao = getDBHelper().getGroupMsgDao();
			gsm = groupMsgDao.queryForId(gid);
		} catch (SQLException e)
		{
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

		// 数据库中没有该消息或查询失败
		if (gsm == null)
		{
			return;
		}

		timeView.setText(DateUtil.convertLongToDateString(gsm.getTimeStamp()));
		receiverView.setText(gsm.getNamesFromAddress());
		// HTML content is reduced to its text. Other content is shown as stored (as typed, as the
		// list screen shows it).
		if (gsm.getContent().startsWith("<html>"))
		{
			Dom dm = new Dom();
			// The parsed text replaces the content only on this in-memory object; the stored row
			// is not updated.
			gsm.setContent(dm.domParser(gsm.getContent()).getTextContent());
		}
		contentView.setText(gsm.getContent());

	}

}
