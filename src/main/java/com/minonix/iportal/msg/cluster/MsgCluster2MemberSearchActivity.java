/*
 * Searches the local group chats by member name or pinyin as the user types, and opens the chosen
 * group's chat. Each text change runs initData, which clears the shared list and refills it from
 * the two raw SQL queries in initFriendData1. It then switches between the list and the empty
 * view, and the adapter redraws from that same list. A searchContent extra fills the search box at
 * start, and setting that text runs the same search.
 */
package com.minonix.iportal.msg.cluster;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.Urls;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class MsgCluster2MemberSearchActivity extends SudyActivity {

    private DBHelper dbHelper;
    private EditText searchEditText;
    private Dao<Friend, Long> friendDao;
    private ListView listView;
    private TextView emptyView;
    private LinearLayout clearsell;
    private List<ClusterMember> list = new ArrayList<>();
    private ImageView cancelSearchImageView;
    private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
    private MsgCluster2MemberSearch adapter;
    private Chat refChat;
    /**
     * Creates the helper on first use and keeps it in dbHelper.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }

    /**
     * Clearing the text fires afterTextChanged with an empty term, which hides the clear button
     * and shows the empty view.
     */
    private View.OnClickListener clearListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            searchEditText.setText("");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_cluster2member_search);
        searchEditText = (EditText) findViewById(R.id.search_editText);
        listView = (ListView) findViewById(R.id.friend_search_listview);
        adapter = new MsgCluster2MemberSearch(this, list);
        listView.setAdapter(adapter);
        cancelSearchImageView = (ImageView) findViewById(R.id.cancel_search_img);
        cancelSearchImageView.setOnClickListener(v->{
            MsgCluster2MemberSearchActivity.this.finish();
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button shows only while the box holds text.
                if (editable.toString().length() > 0) {
                    clearsell.setVisibility(View.VISIBLE);
                } else if (editable.toString().length() <= 0) {
                    clearsell.setVisibility(View.GONE);
                }
                // The term is trimmed, so "  li " searches for "li", and a box holding only spaces
                // takes the empty branch of initData.
                initData(searchEditText.getText().toString().trim());
                adapter.notifyDataSetChanged();
            }
        });

        // A plain ListView has no header, so position indexes list directly. The user id is
        // prefixed with "u:" and the group id with "b:".
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(MsgCluster2MemberSearchActivity.this, DialogClusterActivity.class);
            intent.putExtra("userId", "u:"+SeuMobileUtil.getCurrentUserId());
            intent.putExtra("targetId", "b:"+list.get(position).getBoxId());
            intent.putExtra("targetName", list.get(position).getBoxName());
            startActivity(intent);
        });
        
        emptyView = (TextView) findViewById(R.id.empty_friend_search);
        emptyView.setOnClickListener(v -> {
            MsgCluster2MemberSearchActivity.this.finish();
        });
        // clearsell and emptyView must be found before the search text is filled in below. That
        // setText fires afterTextChanged, which uses both views.
        clearsell = (LinearLayout) findViewById(R.id.clear_sc);
        clearsell.setOnClickListener(clearListener);
        clearsell.setVisibility(View.GONE);

        SeuUtil.setListEmptyView(getApplicationContext(), listView, R.drawable.no_person);
        
        refChat = (Chat) getIntent().getExtras().get("refChat");
        if (getIntent().getStringExtra("searchContent") != null) {
            // Filling in the text runs the search at once through the text watcher.
            searchEditText.setText(getIntent().getStringExtra("searchContent"));
            Editable etext = searchEditText.getText();
            // Puts the cursor after the filled-in text so typing continues at the end.
            if (etext instanceof Spannable) {// 光标置后准确些
                Spannable spanText = (Spannable) etext;
                Selection.setSelection(spanText, etext.length());
            }
        }
    }

    /**
     * An empty term hides the list and shows the empty view. A term with results shows the list. A
     * term with no results shows the empty view without hiding the list, which now has zero rows
     * because it was cleared first.
     */
    private void initData(final String conencode) {
        list.clear();
        if (conencode.equals("")) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            List<ClusterMember> list2 = initFriendData1(conencode);
            if (list2 != null && list2.size() > 0) {
                list.addAll(list2);
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Never returns null. An empty term or an SQLException yields an empty list.
     */
    private List<ClusterMember> initFriendData1(final String conencode) {
        List<ClusterMember> list2 = new ArrayList<ClusterMember>();
        try {
            dbHelper = getHelper();
            friendDao = dbHelper.getFriendDao();
            if (!conencode.equals("")) {
                // The query runs through friendDao, but the SQL reads only the cluster tables. It
                // returns each group with at least one member whose userName or pinyin contains
                // the term, once per boxId, along with one matching member's name. The "%term%"
                // pattern makes it a substring match, so "li" matches "wangli".
                Iterator<String[]> fs1 = friendDao.queryRaw(
                        "SELECT c.boxId,c.groupName,cm.userName FROM t_m_cluster c , t_m_cluster_member cm WHERE c.boxId=cm.boxId  AND (cm.userName LIKE ? OR cm.pinyin LIKE ?)  GROUP BY c.boxId  ",
                        "%" + conencode + "%", "%" + conencode + "%").iterator();
                while (fs1.hasNext()) {
                    ClusterMember clusterMember = new ClusterMember();
                    String[] r = fs1.next();
                    clusterMember.setBoxId(r[0]);
                    clusterMember.setBoxName(r[1]);
                    clusterMember.setUserName(r[2]);
                    list2.add(clusterMember);
                }

                // For the same set of groups, this counts every member of each group, not only the
                // matching ones. A five-member group with one match gets a count of 5.
                Iterator<String[]> fs2 = friendDao.queryRaw(
                        "SELECT c.boxId,COUNT(c.boxId) FROM t_m_cluster c , t_m_cluster_member cm WHERE c.boxId=cm.boxId  AND c.boxId IN(SELECT c.boxId  FROM t_m_cluster c , t_m_cluster_member cm WHERE c.boxId=cm.boxId  AND (cm.userName LIKE ? OR cm.pinyin LIKE ?) ) GROUP BY c.boxId",
                        "%" + conencode + "%", "%" + conencode + "%").iterator();
                // 两次查询都按boxId分组，结果行与list2逐一对应
                while (fs2.hasNext()) {
                    // Each pass of this loop takes one fs2 row per list2 entry, and sets the count
                    // only when that row's boxId equals the entry's boxId.
                    for (ClusterMember fl2 : list2) {
                        String[] fr2 = fs2.next();
                        if (fl2.getBoxId().equals(fr2[0])) {
                            fl2.setCount(Integer.parseInt(fr2[1]));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return list2;
    }

    @SuppressLint("InflateParams")
    public class MsgCluster2MemberSearch extends BaseAdapter {
        private List<ClusterMember>   data;
        private LayoutInflater  inflater;

        public MsgCluster2MemberSearch(Context context, List<ClusterMember> data) {
            this.data = data;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ClusterMember clusterMember = (ClusterMember) getItem(position);
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_msg_cluster_search, null);
                holder = new ViewHolder();
                holder.clusterImg = (ImageView) convertView.findViewById(R.id.cluster_img);
                holder.groupName = (TextView) convertView.findViewById(R.id.group_name);
                holder.memberName = (TextView) convertView.findViewById(R.id.member_name);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The title shows the group name with its member count, as in "Team(5)". The second
            // line shows the matched member's name after "包含：".
            holder.groupName.setText(clusterMember.getBoxName()+"("+clusterMember.getCount()+")");
            holder.memberName.setText("包含："+clusterMember.getUserName());
            // The group icon is fetched from the message box URL with type=icon and the group's
            // boxId.
            String url = Urls.GET_MESSAGE_BOX_URL+"?type=icon&boxId="+clusterMember.getBoxId();
            ImageUtil.showNetWorkRoundImage(url, holder.clusterImg);
            convertView.setTag(holder);

            return convertView;
        }

        private class ViewHolder {
            ImageView clusterImg;
            TextView groupName;
            TextView memberName;
        }
    }
}
