/*
 * Shows the signed-in user's friends as an animated expandable list of groups, above a row of
 * shortcut buttons whose visibility depends on the build target, persisted flags and a cached
 * server answer. onCreateView seeds the shared groupsData list with two empty placeholder groups
 * and starts a friend sync through FriendUtil. When a FriendInitCompleteEvent with msg "1" arrives
 * on the main thread, initData reloads groups and friends from the local database into that same
 * list and refreshes the adapter. Avatar lookups collected in map are read by the adapter when it
 * binds each friend row. Events reach this fragment only between onResume and onPause.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.event.FriendInitCompleteEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.cluster.MsgClusterActivity;
import com.minonix.iportal.msg.groupmsg.GroupMsgActivity;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.AnimatedExpandableListView;
import com.minonix.iportal.view.CircleImageView;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class ContactsFragment extends SudyFragment {


    /**
     * Package-private rather than private because ScrollToTopRunnable reads it to reach the UI
     * thread; it is set in onAttach, so it is null before the fragment is attached.
     */
    SudyActivity mCtx;
    /**
     * Analytics page name, built in onCreate as "fragment 1" and passed to onPageStart and
     * onPageEnd in onResume and onPause.
     */
    private String mPageName;
    private RadioButton conncatButton, groupButton, favorButton, groupMsgButton;

    private AnimatedExpandableListView listView;
    /**
     * The adapter holds the same list object as groupsData, so clearing and refilling groupsData
     * changes what it shows, and notifyDataSetChanged must follow each change.
     */
    private ExampleAdapter adapter;

    private DBHelper dbHelper;
    private Dao<Group, Long> groupDao;
    private Dao<Friend, Long> friendDao;
    /**
     * Avatar lookup results keyed by friend user id, filled in initData and read in
     * getRealChildView; entries are added with putAll but never removed here, so ids from earlier
     * loads stay.
     */
    private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
    /**
     * Groups shown in the list, in display order.
     */
    private List<Group> groupsData = new ArrayList<Group>();


    private LinearLayout searchLayout;
    private TextView searchText;


    /**
     * Creates the database helper from mCtx on first use, so it must not be called before
     * onAttach.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(mCtx);
        }
        return dbHelper;

    }

    public static ContactsFragment newInstance() {
        return new ContactsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This local map shadows the avatar field of the same name and only carries the analytics
        // event attributes.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("className", "ContactsFragment");
        map.put("eventId", "liaison");
        map.put("value", "联系人");
        MobclickAgent.onEventObject(activity, "liaison", map);
        mPageName = String.format(Locale.getDefault(), "fragment %d", 1);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCtx = (SudyActivity) activity;


    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_contacts, container, false);

        searchLayout = (LinearLayout) v.findViewById(R.id.search_layout);
        searchText = (TextView) v.findViewById(R.id.search_text);
        // For target type 329 the search entry gets a different label.
        if (Urls.TargetType == 329) {
            searchText.setText("好友搜索");
        }
        // Two placeholder system groups with ids -1 and -10, the same ids initData fetches for the
        // regular and blacklist groups, so both headers show with zero friends until the database
        // load replaces them.
        Group group = new Group();
        group.setFriendItems(new ArrayList<Friend>());
        group.setBlackList(false);
        group.setFriendCount(0);
        group.setId(-1);
        group.setOwnerId(SeuMobileUtil.getCurrentUserId());
        group.setName("我的好友");
        group.setSelected(false);
        group.setSystem(true);
        group.setSort(0);

        Group group1 = new Group();
        group1.setFriendItems(new ArrayList<Friend>());
        group1.setBlackList(true);
        group1.setFriendCount(0);
        group1.setId(-10);
        group1.setOwnerId(SeuMobileUtil.getCurrentUserId());
        group1.setName("黑名单");
        group1.setSelected(false);
        group1.setSystem(true);
        group1.setSort(0);

        groupsData.add(group);
        groupsData.add(group1);

        searchLayout.setOnClickListener(searchFriendListener);
        adapter = new ExampleAdapter(mCtx);
        adapter.setData(groupsData);

        listView = (AnimatedExpandableListView) v.findViewById(R.id.listView);


        listView.setAdapter(adapter);
        // Returning true consumes the click, so the list's own expand or collapse does not run in
        // addition to the animated one.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // We call collapseGroupWithAnimation(int) and
                // expandGroupWithAnimation(int) to animate group
                // expansion/collapse.
                if (listView.isGroupExpanded(groupPosition)) {
                    listView.collapseGroupWithAnimation(groupPosition);
                } else {
                    listView.expandGroupWithAnimation(groupPosition);
                }
                return true;
            }

        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int arg2, long id) {
                // A long press on any row opens a non-cancelable dialog that closes through its
                // negative button.
                AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
                builder.setTitle("操作");
                builder.setSingleChoiceItems(new String[]{"分组管理"}, 0, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }

                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                builder.show();
                return true;

            }

        });

        conncatButton = (RadioButton) v.findViewById(R.id.conncat_top);
        // The button is hidden for target type 327; the listener below is still attached, but a
        // GONE button cannot be tapped.
        if (Urls.TargetType == 327) {
            conncatButton.setVisibility(View.GONE);
        }
        conncatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts a contact fetch with false as its second argument and opens
                // ContactActivity without waiting for it.
                ContactUtilNew.initContactFomeNet(mCtx, false);
                Intent intent = new Intent(mCtx, ContactActivity.class);
                startActivity(intent);
            }
        });

        groupButton = (RadioButton) v.findViewById(R.id.group_top);
        groupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(mCtx, MsgClusterActivity.class));
            }
        });

        // The cluster button shows only when the persisted system string is exactly "1"; null or
        // any other value hides it.
        String clusterIsOpen = PreferenceUtil.getInstance(mCtx).queryPersistSysString("clusterIsOpen");
        if (clusterIsOpen != null && clusterIsOpen.equals("1")) {
            groupButton.setVisibility(View.VISIBLE);
        } else {
            groupButton.setVisibility(View.GONE);
        }

        favorButton = (RadioButton) v.findViewById(R.id.favor_top);
        favorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        groupMsgButton = (RadioButton) v.findViewById(R.id.group_msg_top);
        groupMsgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(mCtx, GroupMsgActivity.class));
            }
        });

        // If the stored time passes DateUtil.isInTwentyMinutes, the cached value decides
        // visibility without a request; otherwise getRolesDeptFromNet asks the server and sets the
        // button in its callback.
        long time = PreferenceUtil.getInstance(mCtx).queryCacheUserLong("group_message_time");
        if (DateUtil.isInTwentyMinutes(time)) {

            String vaule = PreferenceUtil.getInstance(mCtx).queryCacheUserString("group_message_value");
            if (vaule != null && vaule.equals("1")) {
                groupMsgButton.setVisibility(View.VISIBLE);
            } else {
                groupMsgButton.setVisibility(View.GONE);
            }

        } else {
            getRolesDeptFromNet();
        }


        // Package-private so ScrollToTopRunnable can scroll it.
        sv = (NestedScrollView) v.findViewById(R.id.srcollview_id);
        sv.scrollTo(0, 0);


        // Starts the friend sync whose completion event triggers initData; EventBus registration
        // happens only later in onResume, which also starts another sync.
        FriendUtil.initFriendFomeNet(mCtx);


        // Runs once, with the visibilities set so far; the network callback that later changes
        // groupMsgButton does not run it again.
        isShowBetweenOptionsAndContacts(v);

        return v;
    }

    /**
     * Hides the divider R.id.line only when all four shortcut buttons are GONE; favorButton's
     * visibility is never changed in this class, so it comes from the layout.
     */
    private void isShowBetweenOptionsAndContacts(View view) {
        boolean isShowBetweenOptionsAndContacts = conncatButton.getVisibility() == View.GONE
                && groupButton.getVisibility() == View.GONE
                && favorButton.getVisibility() == View.GONE
                && groupMsgButton.getVisibility() == View.GONE;
        if (isShowBetweenOptionsAndContacts) {
            view.findViewById(R.id.line).setVisibility(View.GONE);
        }
    }


    /**
     * Posts type "0" with login required to the role and department URL, then sets the group
     * message button from the "result" field and caches that value. Both callbacks start a friend
     * sync whatever the outcome.
     */
    private void getRolesDeptFromNet() {

        RequestParams params = new RequestParams();
        params.put("type", "0");
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(mCtx, Urls.RoleDepartment_URL, params, new SudyJsonHttpResponseHandler() {


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The friend sync runs on failure too, so a failed request still refreshes the
                // list.
                FriendUtil.initFriendFomeNet(mCtx);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                FriendUtil.initFriendFomeNet(mCtx);
                if (response != null) {
                    try {

                        // getString throws JSONException when "result" is missing; it is caught
                        // below and the button is left as it was.
                        String result = response.getString("result");

                        // For any value other than "1", for example "0", the button is hidden and
                        // the value saved but the time is not, so the cache check in onCreateView
                        // relies on whatever time was stored earlier; the early return skips
                        // super.onSuccess.
                        if (!result.equals("1")) {
                            groupMsgButton.setVisibility(View.GONE);
                            PreferenceUtil.getInstance(mCtx).saveCacheUser("group_message_value", result);
                            return;
                        } else {
                            // Only a "1" refreshes the stored time, so later onCreateView calls
                            // reuse the cached "1" while the time check passes.
                            groupMsgButton.setVisibility(View.VISIBLE);
                            PreferenceUtil.getInstance(mCtx).saveCacheUser("group_message_time", System.currentTimeMillis());
                            PreferenceUtil.getInstance(mCtx).saveCacheUser("group_message_value", result);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    /**
     * Runs on the main thread because initData updates the adapter; any msg other than "1" is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReciveChat(FriendInitCompleteEvent event) {


        if (event.msg.equals("1")) {
            initData();
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts a fresh sync, so the list reloads after the user returns from other
        // screens.
        FriendUtil.initFriendFomeNet(mCtx);

        MobclickAgent.onPageStart(mPageName);
        // Must stay paired with the unregister in onPause, since EventBus throws when a subscriber
        // registers twice.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        EventBus.getDefault().unregister(this);

    }

    /**
     * Rebuilds the list from the database in a fixed order: group -1 first, then the user's other
     * groups sorted by "sort" ascending, then group -10 last. Each group gets its friends with
     * matching groupId and ownerId, a friend count, and avatar lookups merged into map.
     */
    private void initData() {
        try {

            // Cleared before querying, so if no group is found the list stays empty and the
            // placeholder headers disappear; on SQLException the list may be partly filled and the
            // adapter is not notified.
            this.groupsData.clear();
            groupDao = getHelper().getGroupDao();
            friendDao = getHelper().getFriendDao();
            QueryBuilder<Group, Long> queryBuilder = groupDao.queryBuilder();
            List<Group> groupList = new ArrayList<Group>();
            Group myRoleGroup = groupDao.queryForId(-1L);
            Group blackGroup = groupDao.queryForId(-10L);
            if (myRoleGroup != null) {
                groupList.add(myRoleGroup);
            }

            // Excludes -1 and -10 because those groups are added separately at fixed positions,
            // and keeps only groups owned by the current user.
            List<Group> userGroups = queryBuilder.orderBy("sort", true).where().eq("ownerId", SeuMobileUtil.getCurrentUserId()).and().ne("id", -10).and().ne("id", -1).query();

            if (userGroups != null && userGroups.size() > 0) {
                groupList.addAll(userGroups);
            }
            if (blackGroup != null) {
                groupList.add(blackGroup);
            }

            if (groupList != null && groupList.size() > 0) {
                for (Group group : groupList) {

                    long groupId = group.getId();
                    // Friends are filtered by owner too, so rows belonging to other users with the
                    // same groupId are left out.
                    List<Friend> friends = friendDao.queryBuilder().where().eq("groupId", groupId).and().eq("ownerId", SeuMobileUtil.getCurrentUserId()).query();

                    if (friends != null && friends.size() > 0) {

                        List<Friend> mfriends = new ArrayList<Friend>();
                        mfriends.addAll(friends);
                        group.setFriendItems(mfriends);

                        group.setFriendCount(mfriends.size());
                        // User ids become strings for the avatar query; friends with ids 5, 7 and
                        // 9 give {"5","7","9"}, and the results come back keyed by Long id.
                        String[] userArray = new String[friends.size()];

                        for (int i = 0; i < friends.size(); i++) {
                            userArray[i] = friends.get(i).getUserId() + "";
                        }
                        Map<Long, ShowHeadResult> showMap = ShowHeadUtil.getInstance(mCtx).queryShowHeadResult(userArray);
                        map.putAll(showMap);
                    } else {
                        // An empty group shows a count of 0; its friend items are not set here.
                        group.setFriendCount(0);
                    }
                }

                groupsData.addAll(groupList);
            }
            adapter.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    private View.OnClickListener searchFriendListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent(mCtx, MsgContactsSearchActivity.class);
            startActivity(intent);
        }
    };


    Runnable scroll = new ScrollToTopRunnable(this);


    NestedScrollView sv;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // The scroll waits 50 ms after the fragment becomes visible, then ScrollToTopRunnable
            // moves sv to the top; each time the fragment is shown, a friend sync also starts.
            new Handler().postDelayed(scroll, 50);

            FriendUtil.initFriendFomeNet(mCtx);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
    }


    /**
     * Caches a child row's views and is stored as the row's tag, so recycled rows skip
     * findViewById.
     */
    private static class ChildHolder {
        CircleImageView friendImg;
        TextView friendName;
        ImageView selectButton;
        LinearLayout childLayout;
    }

    private static class GroupHolder {
        TextView groupName;
        TextView friendsCount;
        ImageView groupArrow;
    }

    /**
     * Adapter over the shared group list: group rows show a name, a friend count and an arrow, and
     * child rows show one friend each.
     */
    private class ExampleAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

        private List<Group> items;

        @SuppressLint("InflateParams")
        @Override
        public View getRealChildView(int groupPosition, int childPosition,
                                     boolean isLastChild, View convertView, ViewGroup parent) {
            ChildHolder holder;
            final Friend item = getChild(groupPosition, childPosition);
            if (convertView == null) {
                holder = new ChildHolder();
                convertView = inflater.inflate(R.layout.item_msg_friendmanage, null);
                holder.friendImg = (CircleImageView) convertView.findViewById(R.id.friend_img);
                holder.friendName = (TextView) convertView.findViewById(R.id.friend_name);
                holder.selectButton = (ImageView) convertView.findViewById(R.id.selectButton);
                holder.childLayout = (LinearLayout) convertView.findViewById(R.id.child_layout);
                convertView.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();

            }

            // The listener is set on every bind, not only on inflate, so a recycled row opens the
            // friend it currently shows; the friend's database id is passed as "user".
            holder.childLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent detailIntent = new Intent(mCtx, ContactUserDetailActivity.class);
                    detailIntent.putExtra("fromType", "friend");
                    detailIntent.putExtra("fromActivity", "friendManage");
                    detailIntent.putExtra("userName", item.getUserName());
                    detailIntent.putExtra("user", item.getId());
                    startActivity(detailIntent);
                }
            });


            // The remark wins when it is non-null and non-empty; a remark of "" falls back to
            // userName.
            holder.friendName.setText((item.getRemark() != null && !item.getRemark().equals("")) ? item.getRemark() : item.getUserName());


            holder.selectButton.setVisibility(View.GONE);


            // Null when the friend's id has no lookup result in map; ShowHeadUtil also receives
            // the user id.
            ShowHeadResult resultModel = map.get(item.getUserId());

            ShowHeadUtil.getInstance(mCtx).showListHead(resultModel, holder.friendImg, item.getUserId());


            return convertView;


        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            // Relies on each group having a non-null friend list; the placeholders get empty lists
            // in onCreateView.
            return items.get(groupPosition).getFriendItems().size();
        }

        @Override
        public Friend getChild(int groupPosition, int childPosition) {
            return items.get(groupPosition).getFriendItems().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public Group getGroup(int groupPosition) {
            return items.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.items.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            GroupHolder holder;
            Group item = getGroup(groupPosition);
            if (convertView == null) {
                holder = new GroupHolder();
                convertView = inflater.inflate(R.layout.item_msg_groupmanage, null);
                holder.groupName = (TextView) convertView.findViewById(R.id.groupName);
                holder.groupArrow = (ImageView) convertView.findViewById(R.id.group_arrow);
                holder.friendsCount = (TextView) convertView.findViewById(R.id.group_count);
                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }
            // A right arrow for a collapsed group and a down arrow for an expanded one.
            if (!isExpanded) {
                holder.groupArrow.setBackgroundResource(R.drawable.group_right);
            } else {
                holder.groupArrow.setBackgroundResource(R.drawable.group_down);
            }
            holder.groupName.setText(item.getName());

            // Shows the friendCount set by initData, not the size of the current friend list.
            holder.friendsCount.setText(String.valueOf(item.getFriendCount()));

            return convertView;
        }

        /**
         * Built from the context passed to the constructor, which is mCtx.
         */
        private LayoutInflater inflater;

        public ExampleAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Keeps the reference, not a copy, so later changes to the list appear after
         * notifyDataSetChanged.
         */
        public void setData(List<Group> items) {
            this.items = items;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }


}
