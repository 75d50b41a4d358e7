/*
 * Sizes grid cells for a sectioned adapter so that section headers and footers fill a whole row
 * while each item takes one span, asking the adapter about each position.
 */
package com.minonix.iportal.view.sectionedrv;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * In a grid, a section's header and footer take the whole row; items take one cell.
 */
public class SectionedSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    private final SectionedRecyclerViewAdapter<?, ?, ?> adapter;
    private final GridLayoutManager layoutManager;

    public SectionedSpanSizeLookup(SectionedRecyclerViewAdapter<?, ?, ?> adapter, GridLayoutManager layoutManager) {
        this.adapter = adapter;
        this.layoutManager = layoutManager;
    }

    @Override
    public int getSpanSize(int position) {
        if (adapter.isSectionHeaderPosition(position) || adapter.isSectionFooterPosition(position)) {
            // With a span count of 3, a header or footer returns 3, which puts it on a row of its
            // own.
            return layoutManager.getSpanCount();
        }
        return 1;
    }
}
