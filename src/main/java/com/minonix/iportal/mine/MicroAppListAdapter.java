/*
 * Binds the user's UserMicroApp records to rows and looks up each record's MicroApp in the local
 * database for its display name. The delete button follows the global cleanMircroApp flag at bind
 * time, so a change of the flag shows only after the rows are bound again. A delete removes the
 * user record, uninstalls the matching app when one is found, and posts an event so a listener
 * reloads the list; the adapter never edits its own list.
 */
package com.minonix.iportal.mine;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UserMicroApp;
import com.minonix.iportal.event.CleanUserMicroAppEvent;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * The user's micro apps (senior clean). While SeuMobileApplication.cleanMircroApp is set each row
 * offers to remove its app; after a removal the list is reloaded (CleanUserMicroAppEvent type 1).
 */
public class MicroAppListAdapter extends RecyclerView.Adapter<MicroAppListAdapter.Holder> {

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView delete;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.item_micro_app_name);
            delete = view.findViewById(R.id.item_micro_app_delete);
        }
    }

    private final SeniorCleanActivity activity;
    private final List<UserMicroApp> data;

    public MicroAppListAdapter(SeniorCleanActivity activity, List<UserMicroApp> data) {
        this.activity = activity;
        this.data = data;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(activity).inflate(R.layout.item_micro_app_clean, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        final UserMicroApp ua = data.get(position);
        MicroApp app = microApp(ua.getAppVersionId());
        // Falls back to "应用" plus the version id when the database has no matching app or the app
        // has no name, e.g. id 42 shows 应用42.
        holder.name.setText(app != null && app.getAppName() != null ? app.getAppName() : "应用" + ua.getAppVersionId());
        holder.delete.setVisibility(SeuMobileApplication.cleanMircroApp ? View.VISIBLE : View.GONE);
        holder.delete.setOnClickListener(v -> {
            AppOperationUtil.deleteUserMicroApp(ua.getAppVersionId());
            // Looked up again at click time rather than reused from binding, so the removal acts
            // on the database as it is when the button is pressed.
            MicroApp microApp = microApp(ua.getAppVersionId());
            if (microApp != null) {
                AppOperationUtil.uninstallApp(microApp, activity);
            }
            EventBus.getDefault().post(new CleanUserMicroAppEvent(1));
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return data == null ? 0 : data.size();
    }

    private static MicroApp microApp(long appId) {
        try {
            // Matches the appId column against the record's app version id; a database error is
            // logged and treated the same as no matching app.
            return DBHelper.getInstance(SeuMobileUtil.getContext()).getMicroAppDao()
                    .queryBuilder().where().eq("appId", appId).queryForFirst();
        } catch (Exception e) {
            SeuLogUtil.error(e);
            return null;
        }
    }
}
