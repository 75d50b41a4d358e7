/*
 * Keeps clusters in step with the group store: localQuery reads every stored group sorted by name
 * and refreshes the list, once at start and again after ClusterUtil has refreshed the store from
 * the server. Taps and the adapter both index the same list, so a row's position is the group it
 * opens.
 */
package com.minonix.iportal.msg.cluster;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.cluster.Cluster;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.util.ClusterUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's chat groups: the stored ones at once, then the server's list. A group opens its chat
 * (with the message to forward, "refChat", when there is one); the search bar finds groups by a
 * member's name.
 */
public class MsgClusterActivity extends SudyActivity {
    /**
     * Shared by the adapter and the click handler; each localQuery replaces it whole.
     */
    private final List<Cluster> clusters = new ArrayList<>();
    private ClusterAdapter adapter;
    private TextView emptyView;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_msg_cluster);
    }

    @Override
    protected void initWidght() {
        setTitleBack(true, 0);
        setTitleName("群组");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = findViewById(R.id.cluster_listview);
        emptyView = findViewById(R.id.cluster_empty);
        adapter = new ClusterAdapter();
        listView.setAdapter(adapter);
        // Null when nothing is forwarded; the same value is also passed to the member search.
        final Chat refChat = (Chat) getIntent().getSerializableExtra("refChat");
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Cluster cluster = clusters.get(position);
            Intent intent = new Intent(this, DialogClusterActivity.class);
            // Both sides go as addresses: "u:" plus the user id, "b:" plus the box id.
            intent.putExtra("userId", "u:" + SeuMobileUtil.getCurrentUserId());
            intent.putExtra("targetId", "b:" + cluster.getBoxId());
            intent.putExtra("targetName", cluster.getGroupName());
            // Only a present refChat is put, so otherwise the chat screen forwards nothing.
            if (refChat != null) {
                intent.putExtra("refChat", refChat);
            }
            startActivity(intent);
        });
        findViewById(R.id.cluster_search_layout).setOnClickListener(v -> {
            Intent intent = new Intent(this, MsgCluster2MemberSearchActivity.class);
            intent.putExtra("refChat", refChat);
            startActivity(intent);
        });
        // Stored groups show at once, without waiting for the network.
        localQuery();
        // The refresh calls localQuery back, which reads the store again.
        ClusterUtil.initClusterFromNet(this, this::localQuery);
    }

    private void localQuery() {
        // Cleared first, since localQuery runs twice and would otherwise list each group twice.
        clusters.clear();
        try {
            // Ascending by groupName; a failed query leaves the list empty.
            clusters.addAll(DBHelper.getInstance(this).getClusterDao().queryBuilder().orderBy("groupName", true).query());
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
        adapter.notifyDataSetChanged();
        // The empty view shows when no group is stored.
        emptyView.setVisibility(clusters.isEmpty() ? View.VISIBLE : View.GONE);
    }

    class ClusterAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return clusters.size();
        }

        @Override
        public Object getItem(int position) {
            return clusters.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled rows are reused; name and icon are set on every bind.
            if (view == null) {
                view = LayoutInflater.from(MsgClusterActivity.this).inflate(R.layout.item_msg_cluster, parent, false);
            }
            Cluster cluster = clusters.get(position);
            ((TextView) view.findViewById(R.id.cluster_name)).setText(cluster.getGroupName());
            // The icon is served by box id, the same id the chat address carries.
            ImageUtil.showNetWorkRoundImage(Urls.GET_MESSAGE_BOX_URL + "?type=icon&boxId=" + cluster.getBoxId(),
                    (ImageView) view.findViewById(R.id.cluster_icon));
            return view;
        }
    }
}
