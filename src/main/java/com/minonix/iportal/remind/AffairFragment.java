/*
 * Sets up a list backed by AffairAdapter and two cards that open the processed-items and
 * flow-tracking screens. The context captured in onAttach backs the adapter and both intents. Once
 * the view exists, the list gets its adapter, both cards are bound to this fragment's click
 * handler, and a POST of a paging request to Urls.UnDealtUrl starts.
 */
package com.minonix.iportal.remind;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.Urls;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class AffairFragment extends Fragment implements View.OnClickListener {
    private ListView mUnDealtLv;
    private AffairAdapter adapter;

    /**
     * Captured in onAttach, which runs before onViewCreated, so it is already set when the adapter
     * and the intents use it.
     */
    private Context mCtx;

    private CardView mProcessedCv;
    private CardView mFlowPathCv;

    public AffairFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mCtx = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_affair, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mUnDealtLv = view.findViewById(R.id.undealt_list);

        adapter = new AffairAdapter(mCtx);
        mUnDealtLv.setAdapter(adapter);

        mProcessedCv = view.findViewById(R.id.processed_cv);
        mFlowPathCv = view.findViewById(R.id.flow_path_cv);
        mProcessedCv.setOnClickListener(this);
        mFlowPathCv.setOnClickListener(this);

        fetchAffairData();
    }

    /**
     * Posts a WorkCountRequest with fixed arguments under the "pagecond" form field. The reply is
     * read only for its "result" string; a reply without that key throws JSONException, which is
     * printed and ignored. Failures go only to the base handler.
     */
    private void fetchAffairData() {
        WorkCountRequest request = new WorkCountRequest("0", "30", "1");
        RequestParams params = new RequestParams();
        params.put("pagecond", request);

        SeuHttpClient.getClient().post(Urls.UnDealtUrl, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(statusCode, headers, throwable, jsonObject);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                if (response != null) {
                    try {
                        String result = response.getString("result");
                        if (result.equals("1")) {

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.processed_cv:
                toProcessedActivity();
                break;
            case R.id.flow_path_cv:
                toFlowPathActivity();
                break;
        }

    }

    /**
     * Opens the screen on top of the current one without waiting for a result.
     */
    private void toFlowPathActivity() {
        startActivity(new Intent(mCtx, FlowPathActivity.class));
    }

    private void toProcessedActivity() {
        startActivity(new Intent(mCtx, ProcessedActivity.class));
    }
}
