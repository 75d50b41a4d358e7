/*
 * Lists the user's undealt affairs in a BaseAdapter. The constructor posts one request and fills
 * the list from its reply, then asks for a redraw. getView binds each JSON item to a title row and
 * a sender-plus-time row.
 */
package com.minonix.iportal.remind;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.Urls;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The undealt affairs of the user: loads the first page from the undealt endpoint when created
 * and shows each as its title, sender and time.
 */
public class AffairAdapter extends BaseAdapter {
    private final Context ctx;
    private final List<JSONObject> affairs = new ArrayList<>();

    public AffairAdapter(Context ctx) {
        this.ctx = ctx;
        RequestParams params = new RequestParams();
        // This is the adapter's only request: items from 0, 30 of them, with the total asked for.
        // Later pages are never loaded here.
        params.put("pagecond", new WorkCountRequest("0", "30", "1"));
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.UnDealtUrl, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Each step allows for a missing level. A null reply, no data object, no list, or
                // a result other than "1" leaves the current rows untouched.
                JSONObject data = response == null ? null : response.optJSONObject("data");
                JSONArray list = data == null ? null : data.optJSONArray("list");
                if (!"1".equals(response == null ? null : response.optString("result")) || list == null) {
                    return;
                }
                // The list is replaced rather than appended to, so a repeated reply does not
                // duplicate rows.
                affairs.clear();
                for (int i = 0; i < list.length(); i++) {
                    affairs.add(list.optJSONObject(i));
                }
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return affairs.size();
    }

    @Override
    public Object getItem(int position) {
        return affairs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // optLong gives 0 when the affair has no id or a non-numeric one.
        return affairs.get(position).optLong("id");
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Rows are reused and only a null view is inflated. Both texts are always reset, so a
        // recycled row shows nothing of the affair it held before.
        if (view == null) {
            view = LayoutInflater.from(ctx).inflate(R.layout.item_affair, parent, false);
        }
        JSONObject affair = affairs.get(position);
        ((TextView) view.findViewById(R.id.affair_title)).setText(affair.optString("title"));
        ((TextView) view.findViewById(R.id.affair_info)).setText(affair.optString("sender") + "  " + affair.optString("time"));
        return view;
    }
}
