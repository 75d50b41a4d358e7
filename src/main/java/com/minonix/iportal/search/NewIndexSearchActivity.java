/*
 * Runs a keyword search against one server endpoint and shows the reply in two views: a category
 * list beside a list of result cards. Both adapters are built on the activity's own lists, so
 * every change is made by clearing or adding to those lists and then calling notifyDataSetChanged.
 * Every request starts in search(), from the keyboard's search action, a category tap or the "key"
 * extra at start. search() remembers the keyword, so a category tap can repeat it with that
 * category's type. Only the latest request is kept, and a new search cancels an unfinished one
 * before sending.
 */
package com.minonix.iportal.search;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The new-style global search (Urls.IndexSearchType 1): one search over articles, the directory
 * and the apps (Urls.NewIndexSearch_URL), its results as cards (NewIndexSearchAdapter) and, beside
 * them, the categories the reply found (NewIndexSearchCategoryAdapter); choosing a category
 * searches the keyword again within it. Extra "key" (from the voice search) is searched at once.
 */
public class NewIndexSearchActivity extends SudyActivity {
    private EditText searchEt;
    private ListView categoryListView;
    private View noDataView;
    private GifMovieView gifMovieView;

    /**
     * These lists are final and are handed to the adapters in onCreate, so the adapters always
     * show whatever the response handler puts into them.
     */
    private final List<NewSearchCategoryInfo> categories = new ArrayList<>();
    private final List<NewSearchInfo> results = new ArrayList<>();
    private NewIndexSearchCategoryAdapter categoryAdapter;
    private NewIndexSearchAdapter resultAdapter;
    /**
     * The last keyword passed to search(). A category tap sends it again with a different type.
     */
    private String keyWord = "";
    /**
     * The handle of the latest request, kept so that the next search can cancel it if it has not
     * finished yet.
     */
    private RequestHandle handle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_index_search);
        findViewById(R.id.back).setOnClickListener(backListener);
        searchEt = findViewById(R.id.sreach_edit);
        noDataView = findViewById(R.id.no_data_iv);
        gifMovieView = findViewById(R.id.empty_gif_view);
        gifMovieView.setMovieResource(R.drawable.iportal_loading);

        categoryListView = findViewById(R.id.category_listview);
        categoryAdapter = new NewIndexSearchCategoryAdapter(this, categories);
        categoryListView.setAdapter(categoryAdapter);
        // The tapped position indexes categories directly. This holds because the category adapter
        // was built on that same list.
        categoryListView.setOnItemClickListener((parent, view, position, id) ->
                search(keyWord, categories.get(position).getType()));

        RecyclerView recyclerView = findViewById(R.id.new_search_recy);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        resultAdapter = new NewIndexSearchAdapter(this, results);
        recyclerView.setAdapter(resultAdapter);

        // Only the keyboard's search action is consumed, by returning true. Other actions return
        // false, so their default handling still runs.
        searchEt.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String key = searchEt.getText().toString().trim();
                // A blank keyword, once trimmed, only shows a hint toast and sends no request.
                if (key.length() == 0) {
                    toast(getString(R.string.tip_contact_search_tip));
                } else {
                    SoftInputUtil.hideSoftInput(searchEt);
                    // A typed search always goes out with an empty type, which the class comment
                    // treats as all categories.
                    search(key, "");
                }
                return true;
            }
            return false;
        });

        // The "key" extra fills the box, puts the cursor at its end and searches at once. An
        // absent or blank extra leaves the screen empty.
        String key = getIntent().getStringExtra("key");
        if (key != null && key.trim().length() > 0) {
            searchEt.setText(key);
            searchEt.setSelection(key.length());
            search(key.trim(), "");
        }
    }

    /** Searches the keyword within one category ("" = all of them). */
    private void search(String key, String type) {
        keyWord = key;
        // Cancelling an unfinished request keeps an older reply from filling the lists after a
        // newer search has started.
        if (handle != null && !handle.isFinished()) {
            SeuHttpClient.getClient().cancel(handle);
        }
        // Old cards are cleared and the loading animation is shown before the request goes out, so
        // no stale results sit under a new keyword.
        results.clear();
        resultAdapter.notifyDataSetChanged();
        noDataView.setVisibility(View.GONE);
        gifMovieView.setVisibility(View.VISIBLE);
        RequestParams params = new RequestParams();
        params.put("keyword", key);
        params.put("type", type);
        // The login flag is set only while a current user exists.
        params.setNeedLogin(SeuMobileUtil.getCurrentUser() != null);
        handle = SeuHttpClient.getClient().post(Urls.NewIndexSearch_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Any result other than "1" keeps the previous categories, leaves results
                    // empty and only logs the reason.
                    if (response != null && response.getString("result").equals("1")) {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray cats = data.getJSONArray("categories");
                        // Each successful reply replaces the categories completely.
                        categories.clear();
                        for (int i = 0; i < cats.length(); i++) {
                            NewSearchCategoryInfo category = new NewSearchCategoryInfo(cats.getJSONObject(i));
                            categories.add(category);
                            // The row whose type equals the requested one is checked. For example,
                            // a tap on the row at index 2 sends that row's type, and if the reply
                            // lists it at index 2 again, index 2 is checked.
                            if (category.getType().equals(type)) {
                                categoryListView.setItemChecked(i, true);
                            }
                        }
                        categoryAdapter.notifyDataSetChanged();
                        // Results are appended to the list that search() has already cleared.
                        JSONArray list = data.getJSONArray("list");
                        for (int i = 0; i < list.length(); i++) {
                            results.add(new NewSearchInfo(list.getJSONObject(i)));
                        }
                        resultAdapter.notifyDataSetChanged();
                    } else if (response != null) {
                        SeuLogUtil.error(TAG, response.optString("reason"));
                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(e);
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                gifMovieView.setVisibility(View.GONE);
                // This runs when the request ends. The no-data image appears only when results is
                // still empty.
                noDataView.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
                super.onFinish();
            }
        });
    }
}
