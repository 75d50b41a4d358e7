package com.minonix.iportal;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.minonix.iportal.util.ToastUtil;

/**
 * Base of the app's fragments: keeps the hosting activity and a tag.
 */
public class SudyFragment extends Fragment {
    public SudyActivity activity;
    public String TAG = toString();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SudyActivity) {
            activity = (SudyActivity) context;
        }
    }

    public void toast(String msg) {
        ToastUtil.show(msg);
    }
}
