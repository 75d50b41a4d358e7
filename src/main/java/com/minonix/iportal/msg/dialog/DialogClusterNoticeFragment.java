/*
 * Lists the notices of one chat group and lets managers add new ones. newInstance stores the
 * group's path and name in the arguments, and onCreate reads them back. onCreateView builds the
 * list with an adapter sharing the notices list, then posts a single request that refills it.
 * Adding and opening a notice go through activities started for results 5005 and 5006. On return,
 * onActivityResult puts a new notice at the top or removes a deleted one locally, without a new
 * request. The fragment is registered on EventBus only between onResume and onPause.
 */
package com.minonix.iportal.msg.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.msg.GroupNotice;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.notice.DialogClusterNoticeAddActivity;
import com.minonix.iportal.msg.notice.DialogClusterNoticeDetailActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.ClusterUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.xlistview.XListView;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogClusterNoticeFragment extends SudyFragment {

  /**
   * Created in the constructor and shared by reference with the adapter; the callback and
   * onActivityResult change it in place and then notify the adapter.
   */
  private List<GroupNotice> notices;
  private XListView listView;
  private ImageView addNoticeView;
  private SudyActivity mCtx;
  private DialogClusterNoticeAdapter adapter;
  /**
   * Read from the fragment arguments in onCreate, so each instance keeps its own box id, also
   * after the system recreates it; the adapter created in onCreateView uses the same id.
   */
  private String targetId;
  private String targetName;
  private GifMovieView emptyView;

  public DialogClusterNoticeFragment() {
    notices = new ArrayList<GroupNotice>();
  }

  public static DialogClusterNoticeFragment newInstance(final String group, final String name) {
    final Address groupAddress = new Address(group);
    final Bundle args = new Bundle();
    args.putString("targetId", groupAddress.getPath());
    args.putString("targetName", name);
    final DialogClusterNoticeFragment fragment = new DialogClusterNoticeFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    mCtx = (SudyActivity) activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      targetId = getArguments().getString("targetId");
      targetName = getArguments().getString("targetName");
    }
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("className", "DialogClusterNoticeFragment");
    map.put("eventId", "clusterNoticeFt");
    map.put("value", "群组公告");
    MobclickAgent.onEventObject(mCtx, "clusterNoticeFt", map);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_msg_notice, container, false);
    listView = (XListView) view.findViewById(R.id.msg_group_notice_listview);
    listView.setPullRefreshEnable(false);
    listView.setPullLoadEnable(false);
    addNoticeView = (ImageView) view.findViewById(R.id.msg_group_notice_add);
    // The box id is passed on so the adapter's unread-count area opens the read details for this
    // same group.
    adapter = new DialogClusterNoticeAdapter(mCtx, notices, targetId);
    listView.setAdapter(adapter);
    addNoticeView.setOnClickListener(v -> {
      Intent intent = new Intent(mCtx, DialogClusterNoticeAddActivity.class);
      intent.putExtra("boxId", targetId);
      // Handled in onActivityResult: on RESULT_OK the returned "notice" extra is put at the head
      // of the list.
      startActivityForResult(intent, 5005);
    });

    listView.setOnItemClickListener((parent, view1, position, id) -> {
      // position is offset by the list header
      GroupNotice notice = notices.get(position - 1);
      Intent intent = new Intent(mCtx, DialogClusterNoticeDetailActivity.class);
      intent.putExtra("boxId", targetId);
      intent.putExtra("noticeId", notice.getNoticeId());
      intent.putExtra("createrId", notice.getCreaterId());
      intent.putExtra("createrName", notice.getCreaterName());
      intent.putExtra("createTime", notice.getCreateTime());
      // The creator fields are copied from the list entry; a RESULT_OK return carrying a noticeId
      // extra removes that notice from the list.
      startActivityForResult(intent, 5006);
    });
    initData();

    // The add button is visible only when ClusterUtil reports the current user as manager or
    // master of this box; everyone else can only read notices.
    if (ClusterUtil.checkClusterManagerOrMaster(mCtx, targetId)) {
      addNoticeView.setVisibility(View.VISIBLE);
    } else {
      addNoticeView.setVisibility(View.GONE);
    }
    emptyView = SeuUtil.setListEmptyView(mCtx, listView, R.drawable.iportal_loading);
    return view;
  }

  private void initData() {
    httpQueryNotices();
  }

  private void httpQueryNotices() {
    RequestParams params = new RequestParams();
    params.put("boxId", targetId);
    params.put("beginIndex", 0);
    // Fixed start 0 and count 0 on every call; no further page is requested, and the answer
    // replaces the whole list.
    params.put("count", 0);
    SeuHttpClient.getClient().post(Urls.GROUP_QUERY_NOTICE_LIST_URL, params, new SudyJsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        super.onFailure(statusCode, headers, throwable, errorResponse);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // Cleared first, so any answer replaces what was shown, and an answer without result "1"
        // leaves the list empty.
        notices.clear();
        if (response != null) {
          try {
            final String result = response.getString("result");
            if (result.equals("1")) {
              JSONArray ja = response.getJSONArray("data");
              for (int i = 0; i < ja.length(); i++) {
                JSONObject jb = ja.getJSONObject(i);
                GroupNotice notice = ReflectUtil.fromJsonString(jb.toString(), GroupNotice.class);
                notices.add(notice);
              }
              if (notices.size() == 0) {
                // Only a successful answer with an empty data array swaps the loading animation
                // for the no-data image.
                emptyView.setMovieResource(R.drawable.no_data);
              }
              adapter.notifyDataSetChanged();
            } else {
              SeuLogUtil.error(TAG, response.getString("reason"));
            }
          } catch (JSONException e) {
            SeuLogUtil.error(e);
          }
        }
        adapter.notifyDataSetChanged();
        super.onSuccess(statusCode, headers, response);
      }

    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == SudyActivity.RESULT_OK && requestCode == 5005) {
      // When the "notice" extra is absent, the list stays unchanged and nothing is redrawn.
      if (data != null && data.getExtras().get("notice") != null) {
        GroupNotice notice = (GroupNotice) data.getExtras().get("notice");
        notices.add(0, notice);
        adapter.notifyDataSetChanged();
      }
    } else if (resultCode == SudyActivity.RESULT_OK && requestCode == 5006) {
      if (data != null && data.getExtras().get("noticeId") != null) {
        String noticeId = data.getStringExtra("noticeId");
        // The scan does not stop at a match, so with duplicate ids the last one is removed; for
        // example, ids [a, b, a] with noticeId a remove index 2. If nothing matches, the list is
        // only redrawn.
        int del = -1;
        for (int i = 0; i < notices.size(); i++) {
          if (notices.get(i).getNoticeId().equals(noticeId)) {
            del = i;
          }
        }
        if (del != -1) {
          notices.remove(del);
        }
        adapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    MobclickAgent.onPageStart("DialogClusterNoticeFragment");
    // Paired with unregister in onPause, so this fragment receives events only while it is in the
    // foreground.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    MobclickAgent.onPageEnd("DialogClusterNoticeFragment");
    EventBus.getDefault().unregister(this);
  }

}
