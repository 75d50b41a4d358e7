/*
 * Syncs the current user's friend list from the server into the local database. initFriendFomeNet
 * sends the stored version. When the list changed, save replaces that owner's groups and friends
 * in one batch, and only then is the new version stored, so a failed write makes the next call
 * fetch the list again. Every server reply, success or failure, ends in done, which sets initDone
 * and posts the completion event. An owner id of 0 returns before any of this.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.event.FriendInitCompleteEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.Callable;

/**
 * The current user's friends and friend groups (t_m_friend, t_m_group). The server keeps a
 * version of the list; the device sends the version it has (PersistUser friend_list_version) and
 * gets a new list only when it changed.
 */
public class FriendUtil {
    /** Set once the friends were loaded (or the load failed and the stored ones stand). */
    public static boolean initDone = false;

    /**
     * PersistUser key of the last written list version; it is sent as "version" and replaced only
     * after a successful save.
     */
    private static final String VERSION_KEY = "friend_list_version";

    /** Loads the friends and groups from the server, then posts FriendInitCompleteEvent("1"). */
    public static void initFriendFomeNet(Context context) {
        final long ownerId = SeuMobileUtil.getCurrentUserId();
        // With no logged-in user nothing is sent, initDone stays as it was, and no completion
        // event is posted.
        if (ownerId == 0) {
            return;
        }
        // The application context outlives the caller's activity, which may be gone by the time
        // the callback runs.
        final Context app = context.getApplicationContext();
        RequestParams params = new RequestParams();
        params.put("version", PreferenceUtil.getInstance(app).queryPersistUserString(VERSION_KEY));
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.QUERY_FRIEND_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response != null && "1".equals(response.optString("result"))) {
                    JSONObject data = response.optJSONObject("data");
                    // A missing "changed" flag counts as true, so a reply without it still
                    // overwrites the list. Because of the && order, the version is saved only when
                    // save returns true. Example: stored version 7 and a reply with changed=false
                    // → nothing is written and 7 stays.
                    if (data != null && data.optBoolean("changed", true) && save(app, ownerId, data)) {
                        PreferenceUtil.getInstance(app).savePersistUser(VERSION_KEY, data.optString("version"));
                    }
                } else if (response != null) {
                    // A result other than "1" logs the server's reason and leaves the stored
                    // friends in place.
                    SeuLogUtil.error("FriendUtil", response.optString("reason"));
                }
                // Both the success and the failure callbacks end here, so listeners for the
                // completion event are not left waiting.
                done();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                done();
            }
        });
    }

    private static void done() {
        // Set before posting, so subscribers that check initDone already see true.
        initDone = true;
        EventBus.getDefault().post(new FriendInitCompleteEvent("1"));
    }

    /** Replaces the owner's groups and friends by the server's list. */
    private static boolean save(Context context, final long ownerId, final JSONObject data) {
        try {
            DBHelper helper = DBHelper.getInstance(context);
            final Dao<Group, Long> groupDao = helper.getGroupDao();
            final Dao<Friend, Long> friendDao = helper.getFriendDao();
            // ORMLite's callBatchTasks runs the deletes and inserts together. An exception inside,
            // such as a group without "id", propagates to the catch below, and save returns false.
            friendDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Only this owner's rows are deleted, so other accounts' lists on the same
                    // device stay. Deleting first makes friends or groups dropped on the server
                    // disappear locally.
                    groupDao.executeRaw("delete from t_m_group where ownerId=?", String.valueOf(ownerId));
                    friendDao.executeRaw("delete from t_m_friend where ownerId=?", String.valueOf(ownerId));
                    JSONArray groups = data.optJSONArray("groups");
                    // The null check in the loop condition makes a missing array act like an empty
                    // one.
                    for (int i = 0; groups != null && i < groups.length(); i++) {
                        JSONObject g = groups.getJSONObject(i);
                        Group group = new Group();
                        // getLong throws when "id" is absent, which aborts the batch. Optional
                        // fields fall back to "", 0 or false.
                        group.setId(g.getLong("id"));
                        group.setName(g.optString("name"));
                        group.setOwnerId(ownerId);
                        group.setSort(g.optInt("sort"));
                        group.setSystem(g.optBoolean("system"));
                        group.setBlackList(g.optBoolean("blackList"));
                        groupDao.createOrUpdate(group);
                    }
                    JSONArray friends = data.optJSONArray("friends");
                    for (int i = 0; friends != null && i < friends.length(); i++) {
                        JSONObject f = friends.getJSONObject(i);
                        Friend friend = new Friend();
                        friend.setId(f.getLong("id"));
                        friend.setUserId(f.getLong("userId"));
                        friend.setOwnerId(ownerId);
                        friend.setGroupId(f.getLong("groupId"));
                        friend.setUserName(f.optString("userName"));
                        friend.setLoginName(f.optString("loginName"));
                        friend.setPinyin(f.optString("pinyin"));
                        // The server's "noteName" is stored as the friend's remark.
                        friend.setRemark(f.optString("noteName"));
                        friend.setIconUrl(f.optString("iconUrl"));
                        // Flags arrive as strings: only a value whose text is "1" counts as true
                        // (a number 1 qualifies), while "true" gives false.
                        friend.setHasPhoto("1".equals(f.optString("hasPhoto")));
                        friend.setSex(f.optString("sex"));
                        friend.setMobilePhone(f.optString("mobilePhone"));
                        friend.setTelephone(f.optString("telePhone"));
                        friend.setEmail(f.optString("email"));
                        friend.setField4(f.optString("Field4"));
                        friend.setActivated("1".equals(f.optString("isActivated")));
                        // createOrUpdate is keyed by the server id. After the delete above these
                        // are inserts, unless an id repeats in the reply, in which case the later
                        // entry wins.
                        friendDao.createOrUpdate(friend);
                    }
                    return null;
                }
            });
            return true;
        } catch (Exception e) {
            SeuLogUtil.error(e);
            return false;
        }
    }
}
