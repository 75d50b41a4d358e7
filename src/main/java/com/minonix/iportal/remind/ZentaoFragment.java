/*
 * Shows a web page from a fixed address in a SeuWebView, following the same pattern as the Bug tab
 * with a different page.
 */
package com.minonix.iportal.remind;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.minonix.iportal.R;
import com.minonix.iportal.view.SeuWebView;

public class ZentaoFragment extends Fragment {

    private SeuWebView mZentaoWv;
    private String zentaoUrl = "http://portal.example:1190/_web/chandao/www/app/page/index.html";

    public ZentaoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_zentao, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mZentaoWv = view.findViewById(R.id.zentao_wv);
        // Loaded once the layout is inflated, because the web view is found in it; each newly
        // created view loads the page from scratch.
        mZentaoWv.loadUrl(zentaoUrl);
    }
}
