package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.cluster.Cluster;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.Callable;

/**
 * The chat groups (message boxes "b:<boxId>") of the current user and their members, kept in
 * t_m_cluster and t_m_cluster_member.
 */
public class ClusterUtil {

    /** Loads the user's groups from the server into the tables; then calls done (also on failure). */
    public static void initClusterFromNet(Context context, final SuccessCallback done) {
        final Context app = context.getApplicationContext();
        RequestParams params = new RequestParams();
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.QUERY_CLUSTER_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response != null && "1".equals(response.optString("result"))) {
                    save(app, response.optJSONArray("data"));
                }
                done.onCallback();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                done.onCallback();
            }
        });
    }

    private static void save(Context context, final JSONArray data) {
        if (data == null) {
            return;
        }
        try {
            DBHelper helper = DBHelper.getInstance(context);
            final Dao<Cluster, String> clusterDao = helper.getClusterDao();
            final Dao<ClusterMember, Long> memberDao = helper.getClusterMemberDao();
            clusterDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    clusterDao.executeRaw("delete from t_m_cluster");
                    memberDao.executeRaw("delete from t_m_cluster_member");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject c = data.getJSONObject(i);
                        Cluster cluster = new Cluster();
                        cluster.setBoxId(c.getString("boxId"));
                        cluster.setGroupName(c.optString("groupName"));
                        clusterDao.create(cluster);
                        JSONArray members = c.optJSONArray("members");
                        for (int j = 0; members != null && j < members.length(); j++) {
                            JSONObject m = members.getJSONObject(j);
                            ClusterMember member = new ClusterMember();
                            member.setBoxId(cluster.getBoxId());
                            member.setUserId(m.optLong("userId"));
                            member.setUxId(m.optString("uxId"));
                            member.setUserName(m.optString("userName"));
                            member.setPinyin(m.optString("pinyin"));
                            memberDao.create(member);
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            SeuLogUtil.error(e);
        }
    }
}
