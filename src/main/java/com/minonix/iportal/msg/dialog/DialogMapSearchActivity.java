/*
 * Runs an asynchronous AMap keyword search for places when the keyboard's search or done key is
 * pressed and lists the results. A tapped entry is returned to the caller. search() keeps its
 * Query in a field, and onPoiSearched drops any result whose query is not that same object, so a
 * slower earlier search cannot overwrite newer results. The adapter, the empty view and the click
 * handler all read the one pois list, which is rebuilt on each accepted result.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.msg.content.ChatPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds a place by name in the city (extra "currentCode", the city code) for the location picker;
 * the place tapped goes back as "currentPoi" (a ChatPosition of type 2, a searched place).
 */
public class DialogMapSearchActivity extends SudyActivity implements PoiSearch.OnPoiSearchListener {

    private EditText searchEdit;
    private TextView emptyView;
    /**
     * Filled only in onPoiSearched, and its indices are the list's row positions used by the click
     * handler.
     */
    private final List<ChatPosition> pois = new ArrayList<>();
    private PoiAdapter adapter;
    private String cityCode;
    private PoiSearch.Query query;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_dialog_map_search);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleBack(true, R.drawable.nav_back_white);
        setTitleName("搜索地点");
        setTitleNameColor(ContextCompat.getColor(this, R.color.white));
        setToolBarColor(R.color.primaryColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cityCode = getIntent().getStringExtra("currentCode");
        searchEdit = findViewById(R.id.map_search_edit);
        emptyView = findViewById(R.id.map_search_empty);
        ListView listView = findViewById(R.id.map_search_list);
        adapter = new PoiAdapter(this, pois);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The chosen entry is marked type 2 and selected before it is returned, and the screen
            // then closes.
            ChatPosition poi = pois.get(position);
            poi.setType(2);
            poi.setSelect(true);
            Intent intent = new Intent();
            intent.putExtra("currentPoi", poi);
            setResult(RESULT_OK, intent);
            finish();
        });
        searchEdit.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            // Either key starts the search, and returning true consumes the action.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                search(v.getText().toString().trim());
                return true;
            }
            return false;
        });
    }

    private void search(String keyword) {
        // A keyword that is blank after trimming starts no search and leaves the previous results
        // on screen.
        if (keyword.length() == 0) {
            return;
        }
        // The category is empty, and a missing city code is passed as an empty string. Only page 0
        // with at most 20 results is requested, and no later pages are fetched.
        query = new PoiSearch.Query(keyword, "", cityCode == null ? "" : cityCode);
        query.setPageSize(20);
        query.setPageNum(0);
        PoiSearch poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // The identity check compares with the latest query only, so results from any earlier
        // search are ignored.
        if (result == null || result.getQuery() != query) {
            return;
        }
        // The list is cleared before the code is checked, so a failed search leaves it empty and
        // shows the empty view.
        pois.clear();
        if (rCode == 0 && result.getPois() != null) {
            for (PoiItem item : result.getPois()) {
                ChatPosition p = new ChatPosition();
                p.setName(item.getTitle());
                p.setAddress(item.getSnippet());
                // X holds longitude and Y latitude, the order the detail map reads them back in.
                p.setX(item.getLatLonPoint().getLongitude());
                p.setY(item.getLatLonPoint().getLatitude());
                pois.add(p);
            }
        } else if (rCode == 27) {
            toast("网络问题");
        } else if (rCode != 0) {
            toast("其他" + rCode);
        }
        emptyView.setVisibility(pois.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * No detail search is ever started here, so this callback does nothing.
     */
    @Override
    public void onPoiItemDetailSearched(PoiItemDetail detail, int rCode) {
    }
}
