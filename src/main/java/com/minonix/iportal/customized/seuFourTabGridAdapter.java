/*
 * Fills a grid with app tiles from one list, showing each icon and name and opening the app on a
 * tap. getView casts every item to MicroApp, so the list must hold MicroApps whatever T is. On a
 * tap, open ignores the placeholder tiles and sends a user who is not logged in to the login
 * screen when the app needs login. Otherwise it routes the app to AppOperationUtil or
 * AppCollectUtil, depending on kind and on whether the item is a CacheApp.
 */
package com.minonix.iportal.customized;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import java.util.List;

/**
 * A page of the home's app tabs card (TargetType 201): the apps of one kind ("history" the
 * user's apps, "hot" the recommended, "collect" the favourites, "other" those of a category);
 * a tap opens the app.
 */
public class seuFourTabGridAdapter<T> extends BaseAdapter {

    private final SudyActivity mCtx;
    private final List<T> list;
    private final String kind;

    public seuFourTabGridAdapter(SudyActivity ctx, List<T> list, String kind) {
        this.mCtx = ctx;
        this.list = list;
        this.kind = kind;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is; every field below is set again, so nothing from its
        // earlier app stays.
        if (convertView == null) {
            convertView = LayoutInflater.from(mCtx).inflate(R.layout.item_index_app, parent, false);
        }
        final MicroApp app = (MicroApp) getItem(position);
        // Below, a type 10 tile shows the fixed label "全部" instead of its app name.
        ImageUtil.showAppIcon(mCtx, app.getIconUrl(), convertView.findViewById(R.id.app_icon));
        ((TextView) convertView.findViewById(R.id.app_name)).setText(app.getType() == 10 ? "全部" : app.getAppName());
        // The delete badge of the shared item layout is always hidden in this grid.
        convertView.findViewById(R.id.app_delete).setVisibility(View.GONE);
        // The listener is set again on every call because a recycled view would otherwise still
        // open its earlier app.
        convertView.setOnClickListener(v -> open(app));
        return convertView;
    }

    private void open(MicroApp app) {
        // Types 10 and 5 are the "all apps" and "add" tiles; a tap on them does nothing here.
        if (app.getType() == 10 || app.getType() == 5) {
            return;
        }
        // Auth types 2, 3 and 5 open without login; any other type needs a current user first.
        if (app.getAuthType() != 2 && app.getAuthType() != 3 && app.getAuthType() != 5
                && SeuMobileUtil.getCurrentUser() == null) {
            SeuMobileUtil.startLoginActivity(mCtx);
            return;
        }
        // Only a history item that is not a CacheApp goes to openAppMethod; every other item is
        // cast to CacheApp, so every other list must hold CacheApps.
        if ("history".equals(kind) && !(app instanceof CacheApp)) {
            AppOperationUtil.getInstance(mCtx).openAppMethod(app);
        } else {
            AppCollectUtil.getInstance(mCtx).open((CacheApp) app);
        }
    }
}
