/*
 * Lists the current user's points records from the points service in a RecyclerView, or shows an
 * empty-state image when there are none. initWidght sets up an inline adapter that reads the
 * records list, then queryDetails posts a single request. Its callbacks refill that list and call
 * show, which swaps between the list and the image and refreshes the adapter. Only the first page
 * is requested, with up to 100 rows, so older records beyond that are never shown.
 */
package com.minonix.iportal.customized;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's points details: what each record earned or spent, newest first (same points service
 * and reply as IntegralActivity).
 */
public class IntegralDetailActivity extends SudyActivity {

    /**
     * Shared by the adapter and the request callback, which replaces its contents; nothing else
     * writes it.
     */
    private final List<JSONObject> records = new ArrayList<>();
    private RecyclerView detailRv;
    private View emptyIv;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_integral_detail);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleBack(true, R.drawable.nav_back_black);
        setTitleName("东豆明细");
        detailRv = findViewById(R.id.integral_detail_rv);
        emptyIv = findViewById(R.id.no_data_iv);
        detailRv.setLayoutManager(new LinearLayoutManager(this));
        detailRv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(IntegralDetailActivity.this)
                        .inflate(R.layout.item_integral_detail, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                JSONObject record = records.get(position);
                // optInt gives 0 when the score is missing or is not a number.
                int score = record.optInt("score");
                ((TextView) holder.itemView.findViewById(R.id.detail_title)).setText(record.optString("title"));
                ((TextView) holder.itemView.findViewById(R.id.detail_time)).setText(DateUtil.convertLongToDateString(record.optLong("time")));
                TextView scoreTv = holder.itemView.findViewById(R.id.detail_score);
                // A positive score gets a plus sign and green, e.g. 5 becomes "+5". Negative
                // scores already carry their minus, e.g. -3, and, like 0, are shown in red.
                scoreTv.setText(score > 0 ? "+" + score : String.valueOf(score));
                scoreTv.setTextColor(ContextCompat.getColor(IntegralDetailActivity.this, score > 0 ? R.color.seu_green : R.color.red));
            }

            @Override
            public int getItemCount() {
                return records.size();
            }
        });
        queryDetails();
    }

    private void queryDetails() {
        RequestParams params = new RequestParams();
        params.put("loginName", SeuMobileUtil.getCurrentUser().getLoginName());
        params.put("_p", "YXM9MiZwPTEmbT1OJg__");
        params.put("act", 1);
        params.put("page", 1);
        // One page of up to 100 records; there is no paging beyond it.
        params.put("rowCount", 100);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.QueryIntegralDetailUrl, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Cleared before parsing, so a reply without resultCode "0" or without result.data
                // leaves the list empty, and show then displays the empty image.
                records.clear();
                JSONObject result = response == null ? null : response.optJSONObject("result");
                JSONArray data = result == null ? null : result.optJSONArray("data");
                // Both conditions must hold: resultCode must be the string "0" and result.data
                // must be an array. A null response fails both checks instead of throwing.
                if ("0".equals(response == null ? null : response.optString("resultCode")) && data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        records.add(data.optJSONObject(i));
                    }
                }
                show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A failed request still calls show, so the screen leaves its initial state and,
                // with no records loaded yet, shows the empty image.
                show();
            }
        });
    }

    private void show() {
        emptyIv.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
        detailRv.setVisibility(records.isEmpty() ? View.GONE : View.VISIBLE);
        detailRv.getAdapter().notifyDataSetChanged();
    }
}
