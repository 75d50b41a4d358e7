/*
 * Shows the group's extra features as a menu in which only the album entry stays visible; the
 * vote, activity and naire entries are hidden when the view is built. Opening the album clears the
 * shared hasNewAlbum flag on DialogClusterActivity and hides the dot. onResume shows or hides that
 * dot from the same flag each time the fragment returns.
 */
package com.minonix.iportal.msg.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.service.xmpp.Address;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class DialogClusterOtherFragment extends SudyFragment {

  private TextView albumView, voteView, activityView, naireView;
  /**
   * Static, so the box id belongs to the class: every instance opens the album for the group
   * passed to the latest newInstance call.
   */
  private static String targetId;
  private static String targetName;
  private LinearLayout albumLayout, voteLayout, activityLayout, naireLayout;
  private SudyActivity mCtx;

  public DialogClusterOtherFragment() {

  }

  public static DialogClusterOtherFragment newInstance(final String group, final String name) {
    final Address groupAddress = new Address(group);
    targetId = groupAddress.getPath();
    targetName = name;
    // Nothing goes into the fragment arguments; the fragment reads the static fields set just
    // above.
    return new DialogClusterOtherFragment();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    mCtx = (SudyActivity) activity;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("className", "DialogClusterNoticeFragment");
    map.put("eventId", "clusterOtherFt");
    map.put("value", "群组公告");
    MobclickAgent.onEventObject(mCtx, "clusterOtherFt", map);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_msg_other, container, false);
    albumLayout = (LinearLayout) view.findViewById(R.id.msg_group_other_album_layout);
    voteLayout = (LinearLayout) view.findViewById(R.id.msg_group_other_vote_layout);
    activityLayout = (LinearLayout) view.findViewById(R.id.msg_group_other_activity_layout);
    naireLayout = (LinearLayout) view.findViewById(R.id.msg_group_other_naire_layout);
    albumView = (TextView) view.findViewById(R.id.msg_group_other_album_dot);
    voteView = (TextView) view.findViewById(R.id.msg_group_other_vote_dot);
    activityView = (TextView) view.findViewById(R.id.msg_group_other_activity_dot);
    naireView = (TextView) view.findViewById(R.id.msg_group_other_naire_dot);
    // The flag is cleared before the album opens, so the onResume that follows the return keeps
    // the dot hidden.
    albumLayout.setOnClickListener(v -> {
      DialogClusterActivity.hasNewAlbum = false;
      albumView.setVisibility(View.INVISIBLE);
      Intent intent = new Intent(mCtx, DialogClusterAlbumListActivity.class);
      intent.putExtra("boxId", targetId);
      intent.putExtra("type", "0");
      startActivity(intent);
    });
    // The other three entries are hidden on every view creation and get no click listeners.
    voteLayout.setVisibility(View.GONE);
    activityLayout.setVisibility(View.GONE);
    naireLayout.setVisibility(View.GONE);
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    MobclickAgent.onPageStart("DialogClusterOtherFragment");
    // albumView is assigned in onCreateView, which runs before onResume; if hasNewAlbum became
    // true while the fragment was paused, the dot shows again here.
    if (DialogClusterActivity.hasNewAlbum) {
      albumView.setVisibility(View.VISIBLE);
    } else {
      albumView.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    MobclickAgent.onPageEnd("DialogClusterOtherFragment");
  }
}
