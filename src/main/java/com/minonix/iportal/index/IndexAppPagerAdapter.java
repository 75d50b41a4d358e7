/*
 * Adapts one page of a paged list of apps to a grid, mapping grid positions into the list through
 * page and pageSize. Each cell shows the app's icon, a name chosen by type, and a delete mark only
 * in edit mode. The edit flag belongs to this page's adapter alone: notifyEditable sets it and
 * redraws, and a tap while editing only leaves edit mode. Delete taps go to the
 * IndexRecyclerAdapter; opening goes through AppCollectUtil or AppOperationUtil.
 */
package com.minonix.iportal.index;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.ShtvuAddAppActivity;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.AppOpenListener;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import java.util.List;

/**
 * One page of a home card's app grid: the items page*pageSize .. of the list (pageSize 0: all).
 * An installed app (MicroApp) opens as installed; a long press puts the page in edit mode, where
 * its delete mark asks to remove it. An app of the app centre (CacheApp, the favourites) opens
 * through AppCollectUtil. Type 10 is the "all" tile (the app tab), type 5 the "add" tile.
 */
public class IndexAppPagerAdapter<T> extends BaseAdapter {

    private final SudyActivity mCtx;
    private final List<T> list;
    private final IndexRecyclerAdapter recyclerAdapter;
    private final int page;
    private final int pageSize;
    private boolean editable;

    public IndexAppPagerAdapter(SudyActivity ctx, List<T> list, IndexRecyclerAdapter recyclerAdapter, int page, int pageSize) {
        this.mCtx = ctx;
        this.list = list;
        this.recyclerAdapter = recyclerAdapter;
        this.page = page;
        this.pageSize = pageSize;
    }

    public void notifyEditable(boolean editable) {
        this.editable = editable;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (pageSize == 0) {
            return list.size();
        }
        // A page holds what remains after earlier pages, capped at pageSize and never negative:
        // with 10 items and pageSize 8, page 0 has 8 cells, page 1 has 2 and page 2 has 0.
        return Math.max(0, Math.min(pageSize, list.size() - page * pageSize));
    }

    @Override
    public T getItem(int position) {
        // Shifts the position by the page's first index, e.g. page 1 with pageSize 8 maps position
        // 1 to list index 9; with pageSize 0 the position is used as is.
        return list.get(pageSize == 0 ? position : page * pageSize + position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mCtx).inflate(R.layout.item_index_app, parent, false);
        }
        final T item = getItem(position);
        // Every element is cast to MicroApp, favourites included, so the list must hold only
        // MicroApp instances; anything else throws ClassCastException.
        final MicroApp app = (MicroApp) item;
        ImageView icon = convertView.findViewById(R.id.app_icon);
        TextView name = convertView.findViewById(R.id.app_name);
        ImageView delete = convertView.findViewById(R.id.app_delete);
        ImageUtil.showAppIcon(mCtx, app.getIconUrl(), icon);
        if (app.getType() == 10) {
            name.setText("全部");
        } else if (app.getType() == 5 && app.isLast()) {
            name.setText("添加");
        } else {
            name.setText(app.getAppName());
        }
        // The delete mark shows only while editing, and never on favourites (CacheApp) or on the
        // type 10 tile.
        boolean deletable = editable && !(item instanceof CacheApp) && app.getType() != 10;
        delete.setVisibility(deletable ? View.VISIBLE : View.GONE);
        // Listeners are set again on each bind because convertView is reused for other positions
        // and must not keep an earlier item's app.
        delete.setOnClickListener(v -> recyclerAdapter.delAppClickListener(app));
        convertView.setOnClickListener(v -> open(app));
        // On a favourite the long press is not consumed and nothing changes; on other apps it
        // flips edit mode for this page only.
        convertView.setOnLongClickListener(v -> {
            if (item instanceof CacheApp) {
                return false;
            }
            notifyEditable(!editable);
            return true;
        });
        return convertView;
    }

    private void open(MicroApp app) {
        // While editing, a tap only leaves edit mode and opens nothing.
        if (editable) {
            notifyEditable(false);
            return;
        }
        if (app.getType() == 10) {
            if (mCtx instanceof MainActivity) {
                ((MainActivity) mCtx).selectTab("应用");
            }
            return;
        }
        if (app.getType() == 5 && app.isLast()) {
            if (SeuMobileUtil.getCurrentUser() != null) {
                mCtx.startActivity(new Intent(mCtx, ShtvuAddAppActivity.class));
            } else {
                SeuMobileUtil.startLoginActivityForIndexResult(mCtx);
            }
            return;
        }
        // Auth types 2, 3 and 5 open without a login; any other type with no current user goes to
        // the login screen instead.
        if (app.getAuthType() != 2 && app.getAuthType() != 3 && app.getAuthType() != 5
                && SeuMobileUtil.getCurrentUser() == null) {
            SeuMobileUtil.startLoginActivity(mCtx);
            return;
        }
        AppOpenListener listener = new AppOpenListener() {
            @Override
            public void onOpenFailure() {
                ToastUtil.show("应用打开失败");
            }

            @Override
            public void onDelete() {
                ToastUtil.show("应用已经被删除，打开失败");
            }
        };
        if (app instanceof CacheApp) {
            AppCollectUtil.getInstance(mCtx).setOpenListener(listener).open((CacheApp) app);
        } else {
            // With TargetType 901 and AppSetCom 0, SetCommponet is cleared before an installed app
            // opens; favourites skip this step.
            if (Urls.TargetType == 901 && Urls.AppSetCom == 0) {
                Urls.SetCommponet = 0;
            }
            AppOperationUtil.getInstance(mCtx).setOpenListener(listener).openAppMethod(app);
        }
    }
}
