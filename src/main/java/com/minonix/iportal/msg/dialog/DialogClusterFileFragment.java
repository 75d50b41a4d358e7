/*
 * Shows the files shared in one chat group as a list. newInstance stores the group's path in the
 * arguments as the box id, and onCreate reads it back. onCreateView then builds the list, its
 * adapter and an empty view before posting one request for the file list. The response refills the
 * files list that the adapter holds by reference, so the callback only clears, refills and asks
 * for a redraw. Tapping a row opens the file detail screen under request code 5008. While the
 * fragment is resumed, a download listener updates each row's progress bar and label, finding them
 * in the list by view tag.
 */
package com.minonix.iportal.msg.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.msg.GroupFile;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.service.xmpp.Address;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogClusterFileFragment extends SudyFragment {

  /**
   * Created empty in the constructor and handed to the adapter in onCreateView; the callback
   * clears and refills this same list, so it must never be replaced by another instance.
   */
  private List<GroupFile> files;
  private SudyActivity mCtx;
  private DialogClusterFileAdapter adapter;

  private XListView listView;
  /**
   * Per instance, read from the fragment arguments so a fragment recreated by the system keeps its
   * own group.
   */
  private String targetId;
  /**
   * Static, so it is shared by every instance and holds the name passed to the latest newInstance
   * call.
   */
  private static String targetName;
  private GifMovieView emptyView;

  public DialogClusterFileFragment() {
    files = new ArrayList<GroupFile>();
  }

  /**
   * Takes the group address and keeps only its path as the box id sent to the server; the box id
   * is put in the fragment arguments.
   */
  public static DialogClusterFileFragment newInstance(final String group, final String name) {
    final Address groupAddress = new Address(group);
    targetName = name;
    final DialogClusterFileFragment fragment = new DialogClusterFileFragment();
    final Bundle args = new Bundle();
    args.putString("boxId", groupAddress.getPath());
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // onAttach runs before onCreate, so mCtx is already set when the analytics event below and the
    // adapter use it; the host must be a SudyActivity or the cast throws.
    mCtx = (SudyActivity) activity;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A fragment built without arguments keeps targetId null, and that null is what the request
    // sends as boxId.
    if (getArguments() != null) {
      targetId = getArguments().getString("boxId");
    }
    // Logs one analytics event each time the fragment is created, carrying the class name, the
    // event id and a fixed label.
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("className", "DialogClusterFileFragment");
    map.put("eventId", "clusterFileFt");
    map.put("value", "群组文件");
    MobclickAgent.onEventObject(mCtx, "clusterFileFt", map);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_msg_file, container, false);
    listView = (XListView) view.findViewById(R.id.msg_group_notice_listview);
    // Pull to refresh and load more are both off: the list is loaded once, in full, when the view
    // is created.
    listView.setPullRefreshEnable(false);
    listView.setPullLoadEnable(false);
    adapter = new DialogClusterFileAdapter(mCtx, files);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener((parent, view1, position, id) -> {
      // position is offset by the list header
      final GroupFile file = files.get(position - 1);
      final Intent intent = new Intent(mCtx, DialogFileDetailActivity.class);
      intent.putExtra("chatId", file.getFileId());
      intent.putExtra("file", file);
      // 5008 is matched in onActivityResult, which redraws the list on return whatever the result
      // code.
      startActivityForResult(intent, 5008);
    });

    // The empty view starts with the loading animation and is switched to the no-data image only
    // by a successful answer with zero files.
    emptyView = SeuUtil.setListEmptyView(mCtx, listView, R.drawable.iportal_loading);

    // The request goes out only after the adapter and empty view exist, because the callback uses
    // both.
    initData();
    return view;
  }

  private void initData() {
    httpQueryFiles();
  }

  private void httpQueryFiles() {
    RequestParams params = new RequestParams();
    params.put("boxId", targetId);
    // Start 0 and count 0 are sent on every call; no further page is ever requested, and the
    // callback replaces the list with whatever comes back.
    params.put("beginIndex", 0);
    params.put("count", 0);
    SeuHttpClient.getClient().post(Urls.GROUP_QUERY_FILE_LIST_URL, params, new SudyJsonHttpResponseHandler() {
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        super.onFailure(statusCode, headers, throwable, errorResponse);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // The list is cleared before the result is checked, so a failed or non-"1" answer still
        // leaves the adapter's list empty, and the adapter is refreshed below.
        files.clear();
        if (response != null) {
          try {
            final String result = response.getString("result");
            if (result.equals("1")) {
              JSONArray ja = response.getJSONArray("data");
              for (int i = 0; i < ja.length(); i++) {
                JSONObject jb = ja.getJSONObject(i);
                // Each array entry is turned back into JSON text and mapped onto a GroupFile by
                // ReflectUtil.
                final GroupFile file = ReflectUtil.fromJsonString(jb.toString(), GroupFile.class);
                files.add(file);
              }
              // Example: result "1" with data [] leaves files empty, so the no-data image replaces
              // the loading one; any other result keeps the loading image and only logs the
              // reason.
              if (files.size() == 0) {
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
  public void onResume() {
    super.onResume();
    MobclickAgent.onPageStart("DialogClusterFileFragment");
    // Added here and removed in onPause, so progress callbacks reach this fragment only while it
    // is in the foreground and its listView exists.
    FileDownMngr.getInstance().addListenner(progressChange);
  }

  @Override
  public void onPause() {
    super.onPause();
    MobclickAgent.onPageEnd("DialogClusterFileFragment");
    FileDownMngr.getInstance().removeListenner(progressChange);
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 5008) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * The progress bar of a row carries the download tag itself, and its label carries the tag plus
   * "_file"; findViewWithTag returns null for rows not currently in the list, and those are
   * skipped.
   */
  FileDownMngr.ProgressChange progressChange = new FileDownMngr.ProgressChange() {
    @Override
    public void onSuccess(String tag) {
      ProgressBar loadingView = (ProgressBar) listView.findViewWithTag(tag);
      if (loadingView != null) {
        loadingView.setVisibility(View.GONE);
      }
    }

    @Override
    public void onFailure(String tag) {
      // A failure only shows a toast; the row's progress bar and label are left as they were.
      toast("无法连接到服务器，下载失败");
    }

    @Override
    public void onProgressChange(String tag, int progress) {
      ProgressBar loadingView = (ProgressBar) listView.findViewWithTag(tag);
      if (loadingView != null) {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.setProgress(progress);
      }
      // During a download the label switches to the cancel text; onSuccess hides the bar but
      // leaves this label unchanged.
      TextView download = (TextView) listView.findViewWithTag(tag + "_file");
      if (download != null) {
        download.setText("取消");
      }
    }
  };

}
