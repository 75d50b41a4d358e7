/*
 * Grid adapter for app cells, used on its own and nested one per category inside AppShtvuAdapter
 * and SeuNewAppAdapter. Each cell shows the icon, the name, a test tag and an optional mark.
 * Binding checks whether the app is in the marked list, and a tap hands the app to
 * AppOpenHelper.open.
 */
package com.minonix.iportal.app.adapter;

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
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of apps (icon, name, test tag); a tap opens the app. The apps screen shows the
 * recommended apps with it, and each category's apps. Apps in the marked list get a mark.
 */
public class AppRecommendAdapter extends RecyclerView.Adapter<AppRecommendAdapter.AppHolder> {

    private final Context context;
    /**
     * May be null; getItemCount then reports 0.
     */
    private List<CacheApp> apps;
    private List<CacheApp> marked = new ArrayList<>();

    public AppRecommendAdapter(Context context, List<CacheApp> apps) {
        this.context = context;
        this.apps = apps;
    }

    /** Shows these apps (the list is kept, not copied). */
    public void notifyDataSizeChanged(List<CacheApp> apps) {
        this.apps = apps;
        // Redraws the whole grid, since no finer change is known.
        notifyDataSetChanged();
    }

    /**
     * Takes effect on the next bind only; callers set it before notifyDataSizeChanged. Null is
     * kept as an empty list so isMarked can loop without a check.
     */
    void setMarkedApps(List<CacheApp> marked) {
        this.marked = marked == null ? new ArrayList<>() : marked;
    }

    @NonNull
    @Override
    public AppHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AppHolder(LayoutInflater.from(context).inflate(R.layout.item_app_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AppHolder holder, int position) {
        CacheApp app = apps.get(position);
        holder.render(app, isMarked(app));
        // Set on every bind, because recycled holders must open the app they now show.
        holder.itemView.setOnClickListener(v -> AppOpenHelper.open(context, app));
    }

    @Override
    public int getItemCount() {
        return apps == null ? 0 : apps.size();
    }

    /**
     * Compares app ids, not objects, so a copy of an app from another list still counts; the cost
     * grows with the marked list on each bind.
     */
    private boolean isMarked(CacheApp app) {
        for (CacheApp m : marked) {
            if (m.getAppId() == app.getAppId()) {
                return true;
            }
        }
        return false;
    }

    static class AppHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final ImageView testTag;
        private final ImageView mark;
        private final TextView name;

        AppHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.app_iv);
            testTag = itemView.findViewById(R.id.test_app_iv);
            mark = itemView.findViewById(R.id.app_mark_iv);
            name = itemView.findViewById(R.id.app_name_tv);
        }

        void render(CacheApp app, boolean marked) {
            Context context = itemView.getContext();
            String iconUrl = app.getIconUrl();
            if (iconUrl == null || iconUrl.length() == 0) {
                // An app with no icon URL shows the default background instead.
                Glide.with(context).load(R.drawable.app_icon_bg).into(icon);
            } else {
                // Relative icon paths are put after the app store base; full http or https URLs
                // are used as they are.
                String url = iconUrl.startsWith("http://") || iconUrl.startsWith("https://")
                        ? iconUrl : Urls.URL_APP_STORE + iconUrl;
                Glide.with(context).load(url).placeholder(R.drawable.app_icon_bg).into(icon);
            }
            // a test app, or an app with a test version
            testTag.setVisibility(app.isTest() || app.getTestVersion().length() > 3 ? View.VISIBLE : View.GONE);
            mark.setVisibility(marked ? View.VISIBLE : View.GONE);
            name.setText(app.getAppName());
        }
    }
}
