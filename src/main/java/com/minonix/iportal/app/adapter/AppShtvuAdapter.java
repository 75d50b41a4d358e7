/*
 * Category list for the apps screen. Each row holds a category's name over a four-column grid of
 * its apps. Every row holder creates one nested AppRecommendAdapter and refills it on bind with
 * that category's apps, passing down the collected apps so they are drawn with a mark.
 */
package com.minonix.iportal.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.CacheApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps screen's category list: one block per category, its name over a grid of its apps
 * (a tap opens the app). Apps that are in the collect list handed in are marked.
 */
public class AppShtvuAdapter extends RecyclerView.Adapter<AppShtvuAdapter.CategoryHolder> {

    private final Context context;
    private final List<AppCategory> categorys;
    /**
     * Handed to every nested grid on bind; a new list shows only on rows bound after the change,
     * unless the caller notifies this adapter.
     */
    private List<CacheApp> collectApps = new ArrayList<>();

    public AppShtvuAdapter(Context context, List<AppCategory> categorys) {
        this.context = context;
        this.categorys = categorys;
    }

    public void setCollectApps(List<CacheApp> collectApps) {
        this.collectApps = collectApps;
    }

    @NonNull
    @Override
    public CategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_app_category, parent, false);
        return new CategoryHolder(view, context);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryHolder holder, int position) {
        AppCategory category = categorys.get(position);
        holder.name.setText(category.getName());
        // A category with no app list gets an empty grid instead of failing.
        List<CacheApp> apps = category.getChildrenApps() == null ? new ArrayList<>() : category.getChildrenApps();
        // Set before the data change, so the redraw already knows which apps to mark.
        holder.apps.setMarkedApps(collectApps);
        holder.apps.notifyDataSizeChanged(apps);
    }

    @Override
    public int getItemCount() {
        return categorys == null ? 0 : categorys.size();
    }

    static class CategoryHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final AppRecommendAdapter apps;

        CategoryHolder(View itemView, Context context) {
            super(itemView);
            name = itemView.findViewById(R.id.category_name_tv);
            RecyclerView grid = itemView.findViewById(R.id.category_apps_rv);
            // The grid and its adapter are made once per holder and reused when the holder is
            // recycled for another category.
            grid.setLayoutManager(new GridLayoutManager(context, 4));
            // Nested scrolling is off, so the inner grid scrolls as part of the outer list.
            grid.setNestedScrollingEnabled(false);
            apps = new AppRecommendAdapter(context, new ArrayList<>());
            grid.setAdapter(apps);
        }
    }
}
