/*
 * Adds nothing to IndexHeaderAdapter; the constructor passes on the context and the shortcut list,
 * and all binding and clicks come from the base class.
 */
package com.minonix.iportal.index;

import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.index.ShortFunctionBar;

import java.util.List;

/**
 * The shortcuts grid inside the news card: the same cells and clicks as the header's.
 */
public class IndexRightFuctionAdapter extends IndexHeaderAdapter {

    public IndexRightFuctionAdapter(SudyActivity ctx, List<ShortFunctionBar> list, IndexRecyclerAdapter recyclerAdapter) {
        super(ctx, list);
    }
}
