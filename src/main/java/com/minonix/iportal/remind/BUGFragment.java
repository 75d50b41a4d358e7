/*
 * Hosts a web view that loads one fixed page address when the fragment's view is created. The page
 * loads again each time the view is recreated, for example when the pager rebuilds this tab.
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

public class BUGFragment extends Fragment {

    private SeuWebView mBUGWv;
    private String bugUrl = "http://portal.example:1190/_web/bug/www/app/page/index.html";

    public BUGFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bug, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBUGWv = view.findViewById(R.id.bug_wv);
        // Loaded here rather than in onCreateView because the web view is looked up from the
        // inflated layout passed to this method.
        mBUGWv.loadUrl(bugUrl);
    }
}
