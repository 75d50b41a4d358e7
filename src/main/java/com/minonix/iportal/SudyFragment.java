/*
 * Base fragment that records its host when that host is a SudyActivity, and carries a tag for
 * logging. It also has the skin-change handler and a toast shortcut for subclasses.
 */
package com.minonix.iportal;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.minonix.iportal.event.ChangeSkinEvent;
import com.minonix.iportal.util.ToastUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the app's fragments: keeps the hosting activity and a tag. A fragment that registers
 * with EventBus redraws when the skin colour changes (EventBus needs a subscriber method on every
 * class that registers).
 */
public class SudyFragment extends Fragment {
    /**
     * Stays null when the fragment is attached to any other kind of context.
     */
    public SudyActivity activity;
    public String TAG = toString();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SudyActivity) {
            activity = (SudyActivity) context;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeSkin(ChangeSkinEvent event) {
        // Before the view is created, or after it is destroyed, the event is ignored.
        if (getView() != null) {
            getView().invalidate();
        }
    }

    public void toast(String msg) {
        ToastUtil.show(msg);
    }
}
