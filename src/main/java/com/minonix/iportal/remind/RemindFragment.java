/*
 * Builds a four-tab screen: a sliding tab strip above a view pager whose pages are the affairs,
 * Zentao, Bug and message fragments. initRemindNavigation fills the parallel title list and
 * fragment map by position and attaches the adapter through the child fragment manager. It links
 * the tab strip and pager both ways through this fragment's listeners, so moving either one moves
 * the other. It then posts the same paging request as the affairs tab to Urls.UnDealtUrl.
 */
package com.minonix.iportal.remind;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.MessageFragment;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.comTabView.OnTabSelectListener;
import com.minonix.iportal.util.comTabView.SkinSlidingTabLayout;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RemindFragment extends Fragment implements ViewPager.OnPageChangeListener, OnTabSelectListener {

    private SkinSlidingTabLayout mRemindTab;
    /**
     * Page titles by position. Their count is the pager's page count, so the list must stay the
     * same length as mFragments.
     */
    private List<String> mTitles = new ArrayList<>();
    /**
     * Page fragments keyed by position 0 to 3; getItem looks them up by key, so a missing key
     * would hand the pager null.
     */
    private SparseArray<Fragment> mFragments = new SparseArray<>();

    private ViewPager mRemindViewPager;
    private RemindViewPagerAdapter mVpAdapter;

    public static RemindFragment newInstance() {
        return new RemindFragment();
    }

    public RemindFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_remind, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initRemindNavigation(view);
    }

    private void initRemindNavigation(View view) {
        // Cleared first because onViewCreated runs again whenever the view is recreated; without
        // this the list would grow to eight titles while the map still holds four fragments, since
        // put overwrites keys 0 to 3.
        mTitles.clear();
        mTitles.add("事务 0");
        mTitles.add("禅道");
        mTitles.add("Bug");
        mTitles.add("消息");

        mFragments.put(0, new AffairFragment());
        mFragments.put(1, new ZentaoFragment());
        mFragments.put(2, new BUGFragment());
        mFragments.put(3, new MessageFragment());

        mRemindTab = view.findViewById(R.id.remind_tab);
        mRemindTab.setTextsize(16f);
        mRemindViewPager = view.findViewById(R.id.remind_vp);
        // The child fragment manager ties the pages to this fragment, so they are attached and
        // removed along with it.
        mVpAdapter = new RemindViewPagerAdapter(getChildFragmentManager());
        mRemindViewPager.setAdapter(mVpAdapter);
        mRemindViewPager.addOnPageChangeListener(this);
        mRemindTab.setViewPager(mRemindViewPager);
        mRemindTab.setOnTabSelectListener(this);

        fetchWorkCount();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Same request and reply handling as AffairFragment's fetch: fixed paging arguments under
     * "pagecond", only the "result" string is read, and the JSONException from a missing key is
     * printed.
     */
    private void fetchWorkCount() {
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
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int position) {
        mRemindTab.setCurrentTab(position);
        mRemindViewPager.setCurrentItem(position);
        mRemindTab.notifyDataSetChanged();
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onTabSelect(int position) {
        mRemindTab.setCurrentTab(position);
        mRemindViewPager.setCurrentItem(position);
        mRemindTab.notifyDataSetChanged();
    }

    @Override
    public void onTabReselect(int i) {

    }

    /**
     * Serves the prebuilt fragments from mFragments. As a state adapter, it may destroy pages away
     * from the current one and keep only their saved state.
     */
    private class RemindViewPagerAdapter extends FragmentStatePagerAdapter {

        public RemindViewPagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @Override
        @NonNull
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            int index = mFragments.indexOfValue((Fragment) object);
            return index != -1 ? index : POSITION_NONE;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles.get(position);
        }

        @Override
        public int getCount() {
            return mTitles == null ? 0 : mTitles.size();
        }
    }
}
