/*
 * Binds a list of group notices to rows showing subject, creator, creation time and unread count,
 * reusing row views through a ViewHolder kept as each row's tag. The list is held by reference, so
 * the owner changes it and then calls notifyDataSetChanged. Tapping a row's unread area opens the
 * read-detail screen for that notice within the box given to the constructor.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.GroupNotice;
import com.minonix.iportal.msg.notice.DialogClusterNoticeReadDetailActivity;
import com.minonix.iportal.util.DateUtil;

import java.util.Date;
import java.util.List;

public class DialogClusterNoticeAdapter extends BaseAdapter {

  @Override
  public int getCount() {
    return notices.size();
  }

  @Override
  public Object getItem(int position) {
    return notices.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so ids shift whenever items are added or removed.
    return position;
  }

  private LayoutInflater inflater;
  private Context mCtx;
  private List<GroupNotice> notices;
  private String boxId;

  public DialogClusterNoticeAdapter(Context mCtx, List<GroupNotice> notices, String boxId) {
    this.mCtx = mCtx;
    this.boxId = boxId;
    inflater = LayoutInflater.from(mCtx);
    this.notices = notices;
  }

  @Override
  public View getView(final int position, View convertView,
                      ViewGroup parent) {
    ViewHolder holder;
    final GroupNotice notice = notices.get(position);
    if (null == convertView) {
      holder = new ViewHolder();
      // Child views are looked up only when a new row is inflated; a recycled row gets its holder
      // back from the tag set at the end of this method.
      convertView = inflater.inflate(R.layout.item_fragment_msg_notice, null);
      holder.iconView = (ImageView) convertView
              .findViewById(R.id.msg_group_notice_icon);
      holder.nameView = (TextView) convertView
              .findViewById(R.id.msg_group_notice_name);
      holder.remarkView = (TextView) convertView
              .findViewById(R.id.msg_group_notice_remark);
      holder.timeView = (TextView) convertView
              .findViewById(R.id.msg_group_notice_time);
      holder.unreadView = (TextView) convertView
              .findViewById(R.id.msg_group_notice_unread);
      holder.unreadLayout = (LinearLayout) convertView
              .findViewById(R.id.msg_group_notice_unread_layout);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    holder.nameView.setText(notice.getSubject());
    holder.remarkView.setText("来自   " + notice.getCreaterName());
    Date date = new Date();
    // createTime is a string of epoch milliseconds; a null or non-numeric value makes
    // Long.parseLong throw NumberFormatException.
    date.setTime(Long.parseLong(notice.getCreateTime()));
    holder.timeView.setText(DateUtil.getDateStr2(date));
    holder.unreadView.setText(notice.getUnReadersCount() + "人未读");
    // The listener is set again on every bind, so a recycled row always opens the notice now at
    // its position, not the one it showed before.
    holder.unreadLayout.setOnClickListener(v -> {
      Intent intent = new Intent(mCtx, DialogClusterNoticeReadDetailActivity.class);
      intent.putExtra("boxId", boxId);
      intent.putExtra("noticeId", notice.getNoticeId());
      mCtx.startActivity(intent);
    });
    convertView.setTag(holder);
    return convertView;
  }

  class ViewHolder {
    TextView nameView;
    TextView remarkView;
    TextView timeView;
    ImageView iconView;
    TextView unreadView;
    LinearLayout unreadLayout;
  }
}
