/*
 * Lists the app centre's enterable apps and lets the user add each one to the collected apps. The
 * ids already collected are read once at start and grow as apps are added. They decide whether a
 * row's button reads "添加" and can be pressed, or reads "已添加" and is disabled. The list is fetched
 * once from the portal after login, and an empty-text label appears when nothing is left to show.
 */
package com.minonix.iportal.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;

import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;

/**
 * Adds apps to the user's collected apps: the app centre's apps, each with "添加", or "已添加"
 * once it is collected.
 */
public class ShtvuAddAppActivity extends SudyActivity {

    private final List<CacheApp> apps = new ArrayList<>();
    /**
     * App ids only, matched against each row's getAppId when a row is bound.
     */
    private final List<Long> collected = new ArrayList<>();
    private AddAppAdapter adapter;
    private TextView emptyTv;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_shtvu_add_app);
    }

    @Override
    protected void initWidght() {
        setTitleBack(true, R.drawable.nav_back_black);
        setTitleName(getString(R.string.app_add_title));
        emptyTv = getView(R.id.add_app_empty_tv);
        RecyclerView list = getView(R.id.add_app_rv);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AddAppAdapter();
        list.setAdapter(adapter);
        for (CacheApp app : AppCollectUtil.listCollect()) {
            collected.add(app.getAppId());
        }
        fetchApps();
    }

    // the app centre's apps that can be entered
    private void fetchApps() {
        RequestParams params = new RequestParams();
        params.put("beginIndex", 0);
        params.put("pageSize", 0);
        // The request is sent as a logged-in user.
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.Query_Index_App_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // Anything but result "1" only logs the reason; the list is not cleared, so
                    // earlier rows stay.
                    if (response != null && "1".equals(response.getString("result"))) {
                        JSONArray ranks = response.getJSONObject("data").getJSONArray("ranks");
                        apps.clear();
                        for (int i = 0; i < ranks.length(); i++) {
                            CacheApp app = JSONObjectUtil.analysisCacheApp(ranks.getJSONObject(i));
                            // Apps whose canEnter is not 1 are dropped, so they can never be added
                            // here.
                            if (app.getCanEnter() == 1) {
                                apps.add(app);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    } else if (response != null) {
                        SeuLogUtil.error(TAG, response.optString("reason"));
                    }
                } catch (Exception e) {
                    SeuLogUtil.error(e);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after success and failure alike, so the empty label also appears
                // when the request fails.
                emptyTv.setVisibility(apps.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void add(CacheApp app) {
        try {
            // Writes the app to the local cache table first; if that throws, nothing below runs
            // and the row keeps its add button.
            DBHelper.getInstance(this).getCacheAppDao().createOrUpdate(app);
            AppCollectUtil.save(app);
            // Recording the id and redrawing turns this row's button into the disabled "已添加"
            // state.
            collected.add(app.getAppId());
            adapter.notifyDataSetChanged();
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
    }

    private class AddAppAdapter extends RecyclerView.Adapter<AddAppAdapter.Holder> {

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(ShtvuAddAppActivity.this).inflate(R.layout.item_add_app, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            CacheApp app = apps.get(position);
            holder.name.setText(app.getAppName());
            boolean added = collected.contains(app.getAppId());
            holder.add.setText(added ? R.string.app_added : R.string.app_add);
            // Disabling the button keeps a collected app from being added again through this row.
            holder.add.setEnabled(!added);
            // Set on every bind, because recycled holders would otherwise keep the listener for an
            // earlier app.
            holder.add.setOnClickListener(v -> add(app));
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final TextView name;
            final TextView add;

            Holder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.add_app_name_tv);
                add = itemView.findViewById(R.id.add_app_tv);
            }
        }
    }
}
