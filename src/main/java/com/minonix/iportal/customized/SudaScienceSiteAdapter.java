/*
 * Binds each ScienceSiteCategory of the list to one row, showing the site's name above a
 * four-column grid of its columns. Each bind hands the site's getChildrenColumns() to a fresh
 * SudaScienceAddColumnAdapter on the row's nested RecyclerView, so rows share no column state. The
 * list is held by reference and not copied, so a caller that changes it must notify this adapter
 * itself.
 */
package com.minonix.iportal.customized;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.news.ScienceSiteCategory;

import java.util.List;

/**
 * The sites of the science column editor, each with a grid of its columns that can be added
 * (SudaScienceAddColumnAdapter; the add icons show in edit mode).
 */
public class SudaScienceSiteAdapter extends RecyclerView.Adapter<SudaScienceSiteAdapter.SiteHolder> {

    private final SudyActivity mCtx;
    private final List<ScienceSiteCategory> sites;

    public SudaScienceSiteAdapter(SudyActivity ctx, List<ScienceSiteCategory> sites) {
        mCtx = ctx;
        this.sites = sites;
    }

    @NonNull
    @Override
    public SiteHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so the layout's params resolve against it.
        return new SiteHolder(LayoutInflater.from(mCtx).inflate(R.layout.item_science_site, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SiteHolder holder, int position) {
        ScienceSiteCategory site = sites.get(position);
        holder.name.setText(site.getName());
        // A new adapter on every bind replaces whatever a recycled row showed for its earlier
        // site.
        holder.columns.setAdapter(new SudaScienceAddColumnAdapter(mCtx, site.getChildrenColumns()));
    }

    @Override
    public int getItemCount() {
        return sites.size();
    }

    static class SiteHolder extends RecyclerView.ViewHolder {
        TextView name;
        RecyclerView columns;

        SiteHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.site_name_tv);
            columns = itemView.findViewById(R.id.site_column_rv);
            // The layout manager is set once per holder, in its constructor, so rebinding only
            // swaps adapters.
            columns.setLayoutManager(new GridLayoutManager(itemView.getContext(), 4));
        }
    }
}
