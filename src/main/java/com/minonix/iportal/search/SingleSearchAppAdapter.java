/*
 * Binds the apps found by a search to rows with an icon, a name and two tags. The list holds
 * Object elements, and each one is cast to CacheApp when it is bound. The keyword set through
 * setKeyWord is coloured with the contact adapter's highlight helper, and a tap reports the row's
 * current position to the listener.
 */
package com.minonix.iportal.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.minonix.iportal.R;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.util.PreferenceUtil;

import java.util.List;

/**
 * All apps found by a search within apps: icon, name with the keyword in red, the new-app dot
 * (ids listed in NEW_APPS_IDS) and the test tag.
 */
public class SingleSearchAppAdapter extends RecyclerView.Adapter<SingleSearchAppAdapter.AppHolder> {
    private final Context context;
    /**
     * Every element must be a CacheApp, or binding it throws ClassCastException.
     */
    private final List<Object> apps;
    /**
     * This stays null until setKeyWord is called, and with no keyword the names are shown without
     * colour.
     */
    private String keyWord;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public SingleSearchAppAdapter(Context context, List<Object> apps) {
        this.context = context;
        this.apps = apps;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public AppHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AppHolder(LayoutInflater.from(context).inflate(R.layout.search_app_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AppHolder holder, int position) {
        CacheApp app = (CacheApp) apps.get(position);
        // Wrapping the stored comma list in commas lets contains() match whole ids only. With a
        // stored "3,17", the id 7 looks for ",7," in ",3,17," and does not find it, while 17
        // matches ",17,". The list is read again on every bind.
        String newIds = "," + PreferenceUtil.getInstance(context).queryPersistSysString("NEW_APPS_IDS") + ",";
        holder.newTag.setVisibility(newIds.contains("," + app.getAppId() + ",") ? View.VISIBLE : View.GONE);
        holder.testTag.setVisibility(app.isTest() ? View.VISIBLE : View.GONE);
        String icon = app.getIconUrl();
        // Only http or https URLs are loaded. Anything else, including null, sets the placeholder,
        // which also replaces the icon left on a recycled row.
        if (icon != null && (icon.startsWith("http://") || icon.startsWith("https://"))) {
            Glide.with(context).load(icon).placeholder(R.drawable.app_icon_bg).into(holder.icon);
        } else {
            holder.icon.setImageResource(R.drawable.app_icon_bg);
        }
        holder.name.setText(SingleSearchContactAdapter.highlight(app.getAppName(), keyWord));
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // The position is read when the tap happens, not taken from bind time, so the
                // listener gets the row's current index.
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return apps == null ? 0 : apps.size();
    }

    static class AppHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final ImageView newTag;
        final ImageView testTag;

        AppHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.app_iv);
            name = itemView.findViewById(R.id.app_name);
            newTag = itemView.findViewById(R.id.item_app_new);
            testTag = itemView.findViewById(R.id.test_signal_index);
        }
    }
}
