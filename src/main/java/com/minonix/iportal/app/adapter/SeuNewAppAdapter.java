/*
 * Grouped app list. Each category row shows its name and then one of two layouts. A category with
 * second-level groups gets one inflated group per entry, a name over its own four-column grid; any
 * other category gets its apps in the row's single grid. Every grid uses a fresh
 * AppRecommendAdapter, which opens an app on tap.
 */
package com.minonix.iportal.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.SecondCategory;

import java.util.List;

/**
 * The grouped app list: one block per category with its name; a category with second-level groups
 * shows each group's name over a grid of its apps, any other its own apps in a grid. A tap opens
 * the app.
 */
public class SeuNewAppAdapter extends RecyclerView.Adapter<SeuNewAppAdapter.CategoryHolder> {

    private final Context context;
    private final List<AppCategory> categorys;

    public SeuNewAppAdapter(Context context, List<AppCategory> categorys) {
        this.context = context;
        this.categorys = categorys;
    }

    @NonNull
    @Override
    public CategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_app_category, parent, false);
        return new CategoryHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryHolder holder, int position) {
        AppCategory category = categorys.get(position);
        holder.name.setText(category.getName());
        // Holders are recycled, so group views left from an earlier category are cleared before
        // new ones are added.
        holder.groups.removeAllViews();
        List<SecondCategory> seconds = category.getSecondApps();
        if (seconds != null && !seconds.isEmpty()) {
            // Both visibilities are set in each branch, because a recycled row may last have shown
            // the other layout.
            holder.grid.setVisibility(View.GONE);
            holder.groups.setVisibility(View.VISIBLE);
            for (SecondCategory second : seconds) {
                // Group views are inflated afresh on every bind, so their cost grows with the
                // number of groups each time a row scrolls in.
                View group = LayoutInflater.from(context).inflate(R.layout.item_app_second_group, holder.groups, false);
                ((TextView) group.findViewById(R.id.second_name_tv)).setText(second.getName());
                grid(group.findViewById(R.id.second_apps_rv), second.getChildrenApps());
                holder.groups.addView(group);
            }
        } else {
            holder.groups.setVisibility(View.GONE);
            holder.grid.setVisibility(View.VISIBLE);
            grid(holder.grid, category.getChildrenApps());
        }
    }

    private void grid(RecyclerView grid, List<CacheApp> apps) {
        // Each call sets up a new layout manager and adapter, replacing whatever the grid held; a
        // null app list gives an empty grid.
        grid.setLayoutManager(new GridLayoutManager(context, 4));
        grid.setNestedScrollingEnabled(false);
        grid.setAdapter(new AppRecommendAdapter(context, apps));
    }

    @Override
    public int getItemCount() {
        return categorys == null ? 0 : categorys.size();
    }

    static class CategoryHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final RecyclerView grid;
        final LinearLayout groups;

        CategoryHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.category_name_tv);
            grid = itemView.findViewById(R.id.category_apps_rv);
            groups = itemView.findViewById(R.id.category_groups_ll);
        }
    }
}
