/*
 * Lets the user pick one of their own groups and hands the choice back to the calling screen as a
 * result. onCreate reads the needBlack and groupId extras and binds the adapter to groupsData.
 * Each onResume registers for FriendInitCompleteEvent and reloads the current user's groups from
 * the database, and a "1" event reloads them again. Tapping a row returns groupName and groupId
 * with RESULT_OK, but the blacklist row needs a confirm first and the current group just closes
 * the screen. FriendUtil.initDone is carried through saved instance state.
 */
package com.minonix.iportal.msg.friend;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.event.FriendInitCompleteEvent;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MsgGroupManageActivity extends SudyActivity{

    private ListView listView;
    /**
     * The adapter holds this same list instance, so initData clears and refills it in place rather
     * than replacing it.
     */
    private List<Group> groupsData = new ArrayList<Group>();
    private MsgGroupManageAdapter adapter;
    private DBHelper dbHelper;
    private Dao<Group, Long> groupDao;
    /**
     * Defaults to 0 when no groupId extra is given. Each tapped row's id is compared with it.
     */
    private long groupId;//当前用户分组id
    //为0时只显示除去黑名单分组的其他分组
    private int needBlack = 1;

    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_msg_group_manage);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleBack(true,R.drawable.nav_back_white);
        setTitleName("我的分组");
        setToolBarColor(R.color.primaryColor);
        setTitleNameColor(this.getResources().getColor(R.color.white));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        //needBlack 不存在 默认为1
        if(intent.getExtras()!=null){
            // Concatenating with "" turns an Integer or a String extra into text before parsing.
            // For example, an Integer 0 becomes "0" and then 0, and a missing key becomes "1".
            needBlack = Integer.parseInt(""+((intent.getExtras().get("needBlack") !=null )?intent.getExtras().get("needBlack"):"1"));
            groupId = intent.getLongExtra("groupId", 0);//groupId默认为0
        }
        listView = (ListView)findViewById(R.id.groupmanage_listview);
        // Bound before any query, so the list stays empty until onResume runs initData.
        adapter = new MsgGroupManageAdapter(this, groupsData, groupId);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemListener);

    }

    private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Ignores taps while no groups are loaded.
            if (groupsData == null || (groupsData != null && groupsData.size() <= 0)) {
                return;
            }
            // Picking the group the friend is already in shows a tip and finishes without
            // setResult, so the caller receives RESULT_CANCELED.
            if (groupId == groupsData.get(position).getId()) {
                toast(getResources().getString(R.string.tip_same_group));
                finish();
                return;
            }
            if (groupsData.get(position).getId() == -10) {//黑名单分组
                // Moving to the blacklist (id -10) needs confirmation. If the dialog is dismissed,
                // the screen stays open with no result.
                AlertDialogUtil.confirm(activity,  new AlertDialogConfirmListener() {
                    
                    @Override
                    public void onConfirm() {
                        Intent intent = new Intent();
                        intent.putExtra("groupName", "黑名单");
                        intent.putExtra("groupId", -10);//黑名单分组的id
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }, new String[]{getResources().getString(R.string.tip_move_to_blacklist)});
            }else{
                // Ordinary groups return their name and id immediately.
                Intent intent = new Intent();
                intent.putExtra("groupName", groupsData.get(position).getName());
                intent.putExtra("groupId", groupsData.get(position).getId());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    };

    /**
     * The positive button returns the same blacklist result as the confirm path. Any other button
     * only dismisses the dialog.
     */
    private DialogInterface.OnClickListener selectGroupListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent intent = new Intent();
                intent.putExtra("groupName", "黑名单");
                intent.putExtra("groupId", -10);//黑名单分组的id
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                dialog.dismiss();
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Finishes without a result, so the caller sees RESULT_CANCELED.
        finish();
    }
    /**
     * 获取当前登录人id
     */
    private long getLoginUserId() {
        return SeuMobileUtil.getCurrentUserId();
    }
    
    /**
     * Rebuilds groupsData for the logged-in owner. With needBlack 0 the query is ownerId = current
     * user AND id != -10, and otherwise it is ownerId alone. If the query fails, the error is
     * logged and the list is left cleared.
     */
    private void initData() {
        try {
            groupsData.clear();
            groupDao = getHelper().getGroupDao();
            QueryBuilder<Group, Long> builder = groupDao.queryBuilder();
            Where<Group, Long> where;//needBlack为0时除去黑名单分组
            if (needBlack == 0) {
                where = builder.where().eq("ownerId", getLoginUserId()).and().ne("id", -10);
            }else {
                where = builder.where().eq("ownerId", getLoginUserId());
            }
            List<Group> list = where.query();
            groupsData.addAll(list);
            adapter.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Subscribed only between onResume and onPause, so reloads triggered by events happen only
        // while the screen is in front.
        EventBus.getDefault().register(this);
        initData();
    }
    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }
    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onReciveChat(FriendInitCompleteEvent msg) {
        // Only the "1" message triggers a reload.
        if (msg.msg.equals("1")) {
            initData();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the global init flag across activity recreation; onRestoreInstanceState writes it
        // back.
        outState.putBoolean("initDone", FriendUtil.initDone);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        FriendUtil.initDone = savedInstanceState.getBoolean("initDone");
    }
}
