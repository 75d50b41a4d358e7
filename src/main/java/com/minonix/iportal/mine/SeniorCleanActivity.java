/*
 * Lists the user's micro apps from AppOperationUtil and lets the user enter an edit mode and
 * remove every one of them. Edit mode is held in the application-wide flag
 * SeuMobileApplication.cleanMircroApp. Choose sets the flag; cancel and onDestroy clear it.
 * initEditView then swaps the choose button for the cancel and delete pair and refreshes the
 * adapter. initData refills the listData list the adapter was built on, and it runs in onCreate,
 * after each removal, and when a CleanUserMicroAppEvent of type 1 arrives over EventBus.
 */
package com.minonix.iportal.mine;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UserMicroApp;
import com.minonix.iportal.event.CleanUserMicroAppEvent;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.yanzhenjie.recyclerview.widget.DefaultItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SeniorCleanActivity extends SudyActivity {
    private ImageView back;
    private TextView choose, delete, cancle;
    private RecyclerView microAppRecyclerView;
    private MicroAppListAdapter microAppListAdapter;
    /**
     * Passed to the adapter in onCreate; initData clears and refills this same instance and then
     * notifies the adapter.
     */
    private List<UserMicroApp> listData = new ArrayList<>();
    private Dao<MicroApp, Long> micappDao;
    private static Dao<MicroApp, Long> appDao;
    private DBHelper dbHelper = null;

    /**
     * Fetches the DBHelper instance on first use and keeps it for later calls in this activity.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_senior_clean);
        back = (ImageView) findViewById(R.id.title_back);
        choose = (TextView) findViewById(R.id.choose);
        delete = (TextView) findViewById(R.id.delete);
        cancle = (TextView) findViewById(R.id.cancle);
        microAppRecyclerView = (RecyclerView) findViewById(R.id.micro_app_recyclerview);

        back.setOnClickListener(this);
        choose.setOnClickListener(this);
        delete.setOnClickListener(this);
        cancle.setOnClickListener(this);
        microAppRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        microAppRecyclerView.addItemDecoration(new DefaultItemDecoration(Color.parseColor("#eeeeee")));
        // The adapter gets listData while it is still empty; initData fills it just below and ends
        // with a notify.
        microAppListAdapter = new MicroAppListAdapter(this, listData);
        microAppRecyclerView.setAdapter(microAppListAdapter);

        initData();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                backListener();
                break;
            case R.id.choose:
                chooseListener();
                break;
            case R.id.delete:
                deleteAllAppListener();
                break;
            case R.id.cancle:
                cancelListener();
                break;
        }
    }

    private void cancelListener() {
        // Leaving edit mode only clears the shared flag and redraws; the list contents stay as
        // they are.
        SeuMobileApplication.cleanMircroApp = false;
        initEditView();
    }


    /**
     * For each user micro app, deletes the user record by its appVersionId, then looks up the
     * MicroApp whose appId equals that same id and hands it to uninstallApp. A failing lookup or
     * uninstall is logged, and the loop goes on to the next app.
     */
    private void deleteAllAppListener() {
        List<UserMicroApp> uas = AppOperationUtil.queryUserMicroApp();
        for(UserMicroApp ua : uas){
            AppOperationUtil.deleteUserMicroApp(ua.getAppVersionId());
            try {
                appDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getMicroAppDao();
                MicroApp microApp = appDao.queryBuilder().where().eq("appId", ua.getAppVersionId()).queryForFirst();
                AppOperationUtil.uninstallApp(microApp,activity);
            } catch (Exception e) {
                SeuLogUtil.error(e);
            }
            // Reloads listData after every app rather than once after the loop.
            initData();
        }

    }

    private void chooseListener() {
        SeuMobileApplication.cleanMircroApp = true;
        initEditView();
    }

    private void backListener() {
        finish();
    }

    /**
     * Rebuilds listData from the current user micro apps and notifies the adapter. If the query
     * throws after the clear, the exception is printed and logged and the list stays empty.
     */
    private void initData() {
        try {
            listData.clear();
            micappDao = getHelper().getMicroAppDao();
            List<UserMicroApp> uas = AppOperationUtil.queryUserMicroApp();
            for(UserMicroApp ua:uas){
                listData.add(ua);
            }
            microAppListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }


    /**
     * Edit mode shows cancel and delete; normal mode shows only choose. The adapter is notified in
     * both branches.
     */
    private void initEditView() {
        if (SeuMobileApplication.cleanMircroApp) {
            microAppListAdapter.notifyDataSetChanged();
            choose.setVisibility(View.GONE);
            cancle.setVisibility(View.VISIBLE);
            delete.setVisibility(View.VISIBLE);
        } else {
            microAppListAdapter.notifyDataSetChanged();
            choose.setVisibility(View.VISIBLE);
            cancle.setVisibility(View.GONE);
            delete.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        // registered once: it stays until onDestroy, over later onStarts
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared edit-mode flag when the screen is destroyed, the same reset that
        // cancel performs.
        SeuMobileApplication.cleanMircroApp = false;
        // Pairs with the guarded registration in onStart.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so initData can update the adapter directly; event types other
     * than 1 are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCleanUserMicroAppEvent(CleanUserMicroAppEvent event) {
        if (event.type == 1) {
            initData();
        }
    }
}
