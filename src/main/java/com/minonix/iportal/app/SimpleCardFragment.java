/*
 * One page of the apps screen's tab strip, which only shows the title it was created with. The
 * title travels in the fragment's arguments, which the framework restores when it recreates the
 * fragment.
 */
package com.minonix.iportal.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.minonix.iportal.R;

/**
 * A page of the apps screen's tab strip: one per category, showing the category's name.
 */
public class SimpleCardFragment extends Fragment {
    private static final String TITLE = "title";

    /**
     * Builds pages through this method rather than the constructor, so the title is stored in the
     * arguments.
     */
    public static SimpleCardFragment getInstance(String title) {
        SimpleCardFragment fragment = new SimpleCardFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_simple_card, container, false);
        TextView title = view.findViewById(R.id.card_title_tv);
        // A fragment created without arguments shows empty text instead of failing.
        title.setText(getArguments() == null ? "" : getArguments().getString(TITLE));
        return view;
    }
}
