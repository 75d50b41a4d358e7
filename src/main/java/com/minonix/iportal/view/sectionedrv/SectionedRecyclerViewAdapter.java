/*
 * Flattens a list of sections into RecyclerView positions: each section gives a header row, its
 * item rows and an optional footer row, in that order. setupPositions walks the subclass's counts
 * and stores, for each position, the section and the index within that section. Every data-change
 * notification rebuilds these tables, so counts must be followed by a notify call to take effect.
 * getItemViewType, onCreateViewHolder and onBindViewHolder all read the same tables to send each
 * row to the matching abstract create and bind methods, using numbers relative to the section.
 */
package com.minonix.iportal.view.sectionedrv;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter made of sections: each section is a header (H), its items (VH) and, where
 * hasFooterInSection says so, a footer (F). Subclasses give the counts and the holders; positions
 * are mapped to (section, item) here.
 */
public abstract class SectionedRecyclerViewAdapter<H extends RecyclerView.ViewHolder,
        VH extends RecyclerView.ViewHolder, F extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * All three types are negative, so they never collide with item indexes, which start at 0. The
     * header and footer values also serve as markers in indexForPosition.
     */
    protected static final int TYPE_SECTION_HEADER = -1;
    protected static final int TYPE_SECTION_FOOTER = -2;
    protected static final int TYPE_ITEM = -3;

    // per adapter position: its section, its index in the section (-1 header, -2 footer)
    private int[] sectionForPosition = new int[0];
    private int[] indexForPosition = new int[0];
    /**
     * The total number of rows across all sections, equal to the length of the tables after
     * setupPositions.
     */
    private int count = 0;

    public SectionedRecyclerViewAdapter() {
        // The adapter observes itself, so any notify call rebuilds the position tables.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                setupPositions();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                setupPositions();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                setupPositions();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                setupPositions();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                setupPositions();
            }
        });
    }

    private void setupPositions() {
        int total = 0;
        int sections = getSectionCount();
        for (int s = 0; s < sections; s++) {
            // The first pass only sizes the arrays: a section with 3 items and a footer takes 1 +
            // 3 + 1 = 5 positions.
            total += 1 + getItemCountForSection(s) + (hasFooterInSection(s) ? 1 : 0);
        }
        sectionForPosition = new int[total];
        indexForPosition = new int[total];
        int p = 0;
        // The second pass fills the tables. For a section of 2 items with a footer, then a section
        // of 1 item without one, the indexes are -1,0,1,-2,-1,0 and the sections are 0,0,0,0,1,1.
        for (int s = 0; s < sections; s++) {
            sectionForPosition[p] = s;
            indexForPosition[p++] = TYPE_SECTION_HEADER;
            for (int i = 0; i < getItemCountForSection(s); i++) {
                sectionForPosition[p] = s;
                indexForPosition[p++] = i;
            }
            if (hasFooterInSection(s)) {
                sectionForPosition[p] = s;
                indexForPosition[p++] = TYPE_SECTION_FOOTER;
            }
        }
        count = total;
    }

    @Override
    public int getItemCount() {
        // Before any notify the tables are empty, so the first call builds them. Once built,
        // counts that change without a notify are not seen here.
        if (sectionForPosition.length == 0 && getSectionCount() > 0) {
            setupPositions();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        if (isSectionHeaderPosition(position)) {
            return TYPE_SECTION_HEADER;
        }
        if (isSectionFooterPosition(position)) {
            return TYPE_SECTION_FOOTER;
        }
        return TYPE_ITEM;
    }

    public boolean isSectionHeaderPosition(int position) {
        // A position at or past count reports false instead of reading outside the table.
        return position < count && indexForPosition[position] == TYPE_SECTION_HEADER;
    }

    public boolean isSectionFooterPosition(int position) {
        return position < count && indexForPosition[position] == TYPE_SECTION_FOOTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SECTION_HEADER) {
            return onCreateSectionHeaderViewHolder(parent, viewType);
        }
        if (viewType == TYPE_SECTION_FOOTER) {
            return onCreateSectionFooterViewHolder(parent, viewType);
        }
        // getItemViewType returns only the three constants, so item rows always arrive here with
        // TYPE_ITEM.
        return onCreateItemViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts rely on onCreateViewHolder having built H, F or VH for the same position. That
        // holds because getItemViewType reads the same tables.
        int section = sectionForPosition[position];
        int index = indexForPosition[position];
        if (index == TYPE_SECTION_HEADER) {
            onBindSectionHeaderViewHolder((H) holder, section);
        } else if (index == TYPE_SECTION_FOOTER) {
            onBindSectionFooterViewHolder((F) holder, section);
        } else {
            // index is the item's place within its section, not its adapter position.
            onBindItemViewHolder((VH) holder, section, index);
        }
    }

    protected abstract int getSectionCount();

    protected abstract int getItemCountForSection(int section);

    protected abstract boolean hasFooterInSection(int section);

    protected abstract H onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType);

    protected abstract F onCreateSectionFooterViewHolder(ViewGroup parent, int viewType);

    protected abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindSectionHeaderViewHolder(H holder, int section);

    protected abstract void onBindSectionFooterViewHolder(F holder, int section);

    /**
     * Here position is the item's index inside the section, counted from 0 after the header.
     */
    protected abstract void onBindItemViewHolder(VH holder, int section, int position);
}
