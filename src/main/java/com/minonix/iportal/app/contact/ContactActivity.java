/*
 * Browses a department tree stored in the local database, one level at a time, with the
 * departments of the level listed above the people who belong to it. The path list is the stack of
 * opened departments. Its last entry is the current level, and an empty path means the root, id 0.
 * Department taps, back presses, resume and the directory-ready event all change or reread that
 * level and then call load, which refills the depts and users lists that the adapter reads
 * directly. Tapping a person opens the detail screen, and the search bar hands the current
 * department id to the search screen.
 */
package com.minonix.iportal.app.contact;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.GenericRawResults;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.contact.Department;
import com.minonix.iportal.event.ContactInitCompleteEvent;
import com.minonix.iportal.msg.ContactUserDetailActivity;
import com.minonix.iportal.util.SeuLogUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The contact directory, read from the database that ContactUtilNew fills: the departments of
 * the current level, then the people of the current department. A department opens its level,
 * back goes up; a person opens the detail; the search bar searches the current department and
 * everything under it (SearchContactActivity with its deptId).
 */
public class ContactActivity extends SudyActivity {
    /**
     * How the directory is used: 0 (the default) from the friends side, where the search offers
     * "add friend" for remote results and keeps yourself in the list; any other value (extra
     * "fromType") for choosing frequent contacts.
     */
    public static int fromType = 0;

    /**
     * Departments opened from the root down. A department tap pushes one and back pops one, so the
     * list's size is the depth shown.
     */
    private final List<Department> path = new ArrayList<>();
    /**
     * Rows of the current level, in the order the adapter shows them: all departments first, then
     * all users. List position p is therefore a department when p < depts.size() and otherwise
     * users.get(p - depts.size()).
     */
    private final List<Department> depts = new ArrayList<>();
    /**
     * Each entry is one raw query row: [0] is the user id, [1] the user name and [2] the mobile
     * phone, which may be null.
     */
    private final List<String[]> users = new ArrayList<>();
    private DirectoryAdapter adapter;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_contact);
    }

    @Override
    protected void initWidght() {
        fromType = getIntent().getIntExtra("fromType", 0);
        setTitleBack(true, 0);
        ListView listView = getView(R.id.contact_listview);
        listView.setEmptyView(getView(R.id.contact_empty_tv));
        adapter = new DirectoryAdapter();
        listView.setAdapter(adapter);
        // With 3 departments and 5 people, position 2 opens the third department, while position 4
        // opens users.get(1).
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (position < depts.size()) {
                // Pushing before load makes the tapped department the current level, so load
                // queries its children and members.
                path.add(depts.get(position));
                load();
            } else {
                String[] user = users.get(position - depts.size());
                Intent intent = new Intent(this, ContactUserDetailActivity.class);
                intent.putExtra("fromType", "user");
                intent.putExtra("fromActivity", "ContactActivity");
                intent.putExtra("userName", user[1]);
                // The id comes back from the raw query as text, so it is parsed to the long the
                // detail screen expects.
                intent.putExtra("user", Long.parseLong(user[0]));
                startActivity(intent);
            }
        });
        getView(R.id.contact_search_layout).setOnClickListener(v -> {
            Intent intent = new Intent(this, SearchContactActivity.class);
            // At the root this passes 0.
            intent.putExtra("deptId", currentDeptId());
            startActivity(intent);
        });
    }

    private long currentDeptId() {
        return path.isEmpty() ? 0 : path.get(path.size() - 1).getId();
    }

    /** Reads the current level from the database and shows it. */
    private void load() {
        long deptId = currentDeptId();
        // The root shows the fixed directory title; any deeper level shows the name of the
        // department opened last.
        setTitleName(path.isEmpty() ? "通讯录" : path.get(path.size() - 1).getName());
        // Both lists are emptied first, so a failed query leaves the level blank, or with
        // departments only if the user query fails, instead of showing the previous level's rows.
        depts.clear();
        users.clear();
        try {
            DBHelper helper = DBHelper.getInstance(this);
            // Children are the departments whose parentId equals the current id, in id order; at
            // the root that is every department with parentId 0.
            depts.addAll(helper.getDepartmentDao().queryBuilder().orderBy("id", true)
                    .where().eq("parentId", deptId).query());
            // The root has no members of its own, so the user query runs only once a department is
            // open.
            if (deptId != 0) {
                GenericRawResults<String[]> rows = helper.getUserDao().queryRaw(
                        "select u.id,u.userName,u.mobilePhone from t_m_user u join t_m_dept_user du on du.userId=u.id where du.deptId=? order by u.pinyin",
                        String.valueOf(deptId));
                for (String[] row : rows) {
                    users.add(row);
                }
                // Closing releases the database cursor behind the raw results.
                rows.close();
            }
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
        // Runs on success and on error alike, so the list always matches the cleared or refilled
        // lists.
        adapter.notifyDataSetChanged();
    }

    /** The directory was (re)stored: show the current level again. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContactInit(ContactInitCompleteEvent event) {
        // Only the message "1" triggers a reload; any other message of this event leaves the list
        // as it is.
        if ("1".equals(event.msg)) {
            load();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subscribing only while resumed, with the matching unregister in onPause, keeps reloads
        // off a hidden screen and avoids registering twice.
        EventBus.getDefault().register(this);
        // Reloading on every resume picks up changes made while another screen was on top, and it
        // returns to the same level because path is kept.
        load();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Back first climbs one level; only at the root does it leave the screen.
        if (!path.isEmpty()) {
            path.remove(path.size() - 1);
            load();
            return;
        }
        super.onBackPressed();
    }

    private class DirectoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return depts.size() + users.size();
        }

        @Override
        public Object getItem(int position) {
            return position < depts.size() ? depts.get(position) : users.get(position - depts.size());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ContactActivity.this).inflate(R.layout.item_contact_directory, parent, false);
            }
            TextView name = convertView.findViewById(R.id.contact_item_name);
            TextView detail = convertView.findViewById(R.id.contact_item_detail);
            // Departments show a ">" marker, and people show their phone number, or nothing when
            // it is null.
            if (position < depts.size()) {
                name.setText(depts.get(position).getName());
                detail.setText(">");
            } else {
                String[] user = users.get(position - depts.size());
                name.setText(user[1]);
                detail.setText(user[2] == null ? "" : user[2]);
            }
            return convertView;
        }
    }
}
