/*
 * Shows the current user's friends in an expandable list of groups and forwards the Chat passed in
 * the "refChat" extra to one tapped friend. initData builds groupsData with the group of id -1
 * first, if it exists, followed by the owner's other groups, excluding ids -10 and -1, in
 * descending "sort" order. For each group it attaches that group's friends and friend count, and
 * batch-loads avatar results into a map keyed by user id. ExampleAdapter reads both groupsData and
 * that map to draw rows. Data reloads on each onResume and on a FriendInitCompleteEvent of "1"
 * while subscribed. Tapping a friend asks for confirmation, then sets the chat's owner and
 * receiver, sends it in the background and closes the screen.
 */
package com.minonix.iportal.msg.friend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.event.FriendInitCompleteEvent;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.ChatUtil;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.AnimatedExpandableListView;
import com.minonix.iportal.view.GifMovieView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectFriendFromGroupActivity extends SudyActivity {

    private DBHelper dbHelper;
    private Dao<Friend, Long> friendDao;
    private Dao<Group, Long> groupDao;

    private AnimatedExpandableListView listView;
    private ExampleAdapter adapter;
    /**
     * Current user id, set in onCreate before the first onResume. It filters both queries and
     * becomes the owner of the forwarded chat.
     */
    long ownerId;

    /**
     * Avatar lookups keyed by friend user id. initData only adds to this map with putAll, so
     * entries from earlier loads stay. A friend with no entry is passed a null result when drawn.
     */
    private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();

    /**
     * Passed to the adapter by reference in onCreate, so initData refills it in place.
     */
    private List<Group> groupsData = new ArrayList<Group>();

    /**
     * Hidden once friend data is ready. Both places that use it check for null first.
     */
    private GifMovieView centerImageView;

    private LinearLayout searchLayout;

    /**
     * Mutated and sent when the user confirms a target friend.
     */
    Chat refChat;//传递的chat

    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_friend_from_group);
        searchLayout = (LinearLayout)findViewById(R.id.search_layout);
        searchLayout.setOnClickListener(searchFriendListener);
        adapter = new ExampleAdapter(this);

        adapter.setData(groupsData);
        listView = (AnimatedExpandableListView) findViewById(R.id.listView);

        listView.setAdapter(adapter);

        //点击分组时带动画展开或收起
        listView.setOnGroupClickListener(( parent,  v, groupPosition,  id) -> {
            if (listView.isGroupExpanded(groupPosition)) {
                listView.collapseGroupWithAnimation(groupPosition);
            } else {
                listView.expandGroupWithAnimation(groupPosition);
            }
            return true;
        });

        ownerId = SeuMobileUtil.getCurrentUserId();
        // The launching intent must carry extras with a Chat under "refChat"; if getExtras()
        // returns null, this line throws.
        refChat = (Chat)getIntent().getExtras().get("refChat");
    }

    private View.OnClickListener searchFriendListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Hides the search bar; onResume makes it visible again.
            searchLayout.setVisibility(View.GONE);
            overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onReciveChat(FriendInitCompleteEvent msg) {
        if (msg.msg.equals("1")) {
            initData();
            // Friend data is ready at this point, so the center image is hidden.
            if (centerImageView != null) {
                centerImageView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads before registering, so an event arriving later triggers a second full reload.
        initData();
        EventBus.getDefault().register(this);
        searchLayout.setVisibility(View.VISIBLE);
    }
    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    private void initData() {
        try {
            groupsData.clear();
            groupDao = getHelper().getGroupDao();
            friendDao = getHelper().getFriendDao();

            QueryBuilder<Group,Long> builder = groupDao.queryBuilder();
            List<Group> groups = new ArrayList<Group>();
            // Fetched by id alone, with no owner filter, and placed first in the list.
            Group wechatGroup = groupDao.queryForId((long) -1);
            if (wechatGroup != null) {
                groups.add(wechatGroup);
            }
            // orderBy with false sorts descending. For example, owner groups with sort 3 and 1
            // give the order [-1, sort 3, sort 1]. Ids -10 and -1 are excluded so group -1 does
            // not appear twice and the blacklist is not offered.
            List<Group> list = builder.orderBy("sort", false).where().eq("ownerId",ownerId).and().ne("id", -10).and().ne("id", -1).query();
            if (list != null && list.size() > 0) {
                groups.addAll(list);
            }
            if (groups.size() > 0) {
                //遍历所有分组
                Iterator<Group> findNet = groups.iterator();
                while(findNet.hasNext()) {
                    Group group = findNet.next();
                    long groupId = group.getId();
                    // One friend query per group, matching both the group and the current owner.
                    List<Friend> friends = friendDao.queryBuilder().where().eq("groupId", groupId).and().eq("ownerId", ownerId).query();
                    if (friends != null && friends.size() > 0){
                        List<Friend> friendItems = new ArrayList<Friend>();
                        friendItems.addAll(friends);
                        group.setFriendItems(friendItems);
                        // The displayed count comes from this size, so it always matches the
                        // loaded children.
                        group.setFriendCount(friendItems.size());

                        // Builds the user ids as strings for one batch avatar query per group. For
                        // example, friends with user ids 12 and 40 give ["12","40"].
                        String[] ids = new String[friendItems.size()];
                        for (int i = 0; i < friendItems.size(); i++) {
                            ids[i] = "" + friendItems.get(i).getUserId();
                        }
                        //查询头像
                        Map<Long, ShowHeadResult> result = ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(ids);
                        map.putAll(result);
                    }else{
                        // Empty groups get a count of 0; friendItems is not assigned on this path.
                        group.setFriendCount(0);
                    }
                }
                //遍历所有分组完毕
                groupsData.addAll(groups);
            }
            // Notified even when no groups were found, so the list redraws empty.
            adapter.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * View holder for a group header row, stored in the row's tag.
     */
    private static class GroupHolder {
        TextView groupName;
        ImageView groupArrow;
        TextView friendsCount;
    }

    /**
     * View holder for a friend row, stored in the row's tag.
     */
    private static class ChildHolder {
        ImageView friendImg;
        TextView friendName;
        ImageView selectButton;
        LinearLayout childLayout;
    }

    /**
     * Adapter over the activity's groupsData. Group and child ids are simply their positions.
     * Children are read straight from each group's friendItems field.
     */
    @SuppressLint("InflateParams") class ExampleAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

        private LayoutInflater inflater;

        private List<Group> items;

        public ExampleAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setData(List<Group> items) {
            this.items = items;
        }

        @Override
        public Friend getChild(int groupPosition, int childPosition) {
            return items.get(groupPosition).friendItems.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getRealChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            View v;
            final Friend currentFriend = getChild(groupPosition, childPosition);
            // Inflates only when there is no recycled view; a recycled row reuses the holder kept
            // in its tag.
            if (convertView == null) {
                v = inflater.inflate(R.layout.item_msg_friendmanage, null);
                ChildHolder holder = new ChildHolder();
                holder.friendImg = (ImageView) v.findViewById(R.id.friend_img);
                holder.friendName = (TextView) v.findViewById(R.id.friend_name);
                holder.selectButton = (ImageView) v.findViewById(R.id.selectButton);
                holder.childLayout = (LinearLayout) v.findViewById(R.id.child_layout);
                v.setTag(holder);
            } else {
                v = convertView;
            }
            ChildHolder holder = (ChildHolder) v.getTag();
          //转发逻辑 点击后确认发送
            holder.childLayout.setOnClickListener((view) -> {
                AlertDialogUtil.confirm(getOuterActivity().activity, new AlertDialogConfirmListener() {

                    @Override
                    public void onConfirm() {//确定转发
                        // The chat becomes the current user's, and its receiver is the single
                        // friend's user id as text. For example, user id 57 becomes "57".
                        refChat.setOwnerId(ownerId);//跟换ownerId
                        String reciversStr = "" + currentFriend.getUserId();
                        refChat.setReceiverId(reciversStr);//发给的人员
                        ChatUtil.sendMessageInBackground(SelectFriendFromGroupActivity.this, refChat);
                        finish();
                    }
                } , new String[]{"发送到  "+ currentFriend.getUserName() , "" ,"发送" });
            });

            String remark = currentFriend.getRemark();
            // A remark that is non-null and non-empty replaces the user name.
            if (remark == null || remark.equals("")) {
                holder.friendName.setText(currentFriend.getUserName());
            } else {
                holder.friendName.setText(remark);
            }
            // The selection icon is hidden because a tap sends the chat directly.
            holder.selectButton.setVisibility(View.GONE);
            // Looks up the prefetched avatar result by user id; a missing key passes null.
            ShowHeadUtil.getInstance(getApplicationContext()).showListHead(map.get(currentFriend.getUserId())
                    , holder.friendImg, currentFriend.getUserId());

            return v;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            return items.get(groupPosition).friendItems.size();
        }

        @Override
        public Group getGroup(int groupPosition) {
            return items.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return items.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View v;
            Group currentGroup = getGroup(groupPosition);
            if (convertView == null) {
                v = inflater.inflate(R.layout.item_msg_groupmanage, null);
                GroupHolder holder = new GroupHolder();
                holder.groupName = (TextView) v.findViewById(R.id.groupName);
                holder.groupArrow = (ImageView) v.findViewById(R.id.group_arrow);
                holder.friendsCount = (TextView) v.findViewById(R.id.group_count);
                v.setTag(holder);
            } else {
                v = convertView;
            }
            GroupHolder holder = (GroupHolder) v.getTag();

            if (!isExpanded) {
                // A right arrow means collapsed, and a down arrow means expanded.
                holder.groupArrow.setBackgroundResource(R.drawable.group_right);
            } else {
                holder.groupArrow.setBackgroundResource(R.drawable.group_down);
            }
            holder.groupName.setText(currentGroup.getName());
            // Shows friendCount as set by initData, 0 for groups with no friends.
            holder.friendsCount.setText(String.valueOf(currentGroup.getFriendCount()));
            return v;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Gives the click lambda the enclosing activity, whose activity field is used as the
         * dialog's context.
         */
        private SelectFriendFromGroupActivity getOuterActivity() {
            return SelectFriendFromGroupActivity.this;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the global init and login flags across activity recreation.
        outState.putBoolean("initDone", FriendUtil.initDone);
        outState.putBoolean("isLogin", MainActivity.isLogin);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        FriendUtil.initDone = savedInstanceState.getBoolean("initDone");
        MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");

        // If friend init already finished before recreation, the center image is hidden
        // immediately.
        if (FriendUtil.initDone && centerImageView != null) {
            centerImageView.setVisibility(View.GONE);
        }
    }
}
