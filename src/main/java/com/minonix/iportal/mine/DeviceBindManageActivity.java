/*
 * Lists the devices bound to the user's account. onCreate sets up a vertical RecyclerView with
 * width-1 dividers and a DevicesManageAdapter built on the deviceList field, then calls
 * getDataFromNet once. That request sends the value from SeuMobileUtil.getUserSerialNoMd5. On a
 * result of "1" each entry of the data array marked valid becomes a UserDevice appended to
 * deviceList.
 */
package com.minonix.iportal.mine;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.RecyclerViewDivider;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备绑定管理
 */
public class DeviceBindManageActivity extends SudyActivity{
    private RecyclerView mDeviceRecycler;
    /**
     * Handed to the adapter at creation; getDataFromNet only appends to this same list and then
     * calls notifyDataSetChanged.
     */
    private List<UserDevice> deviceList = new ArrayList<>();
    private DevicesManageAdapter adapter;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_device_bind);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName("设备绑定管理");
        setTitleBack(true, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //友盟自定义事件统计
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("className", "DeviceBindManageActivity");
        map.put("eventId", "devices");
        map.put("value", "设备绑定管理");
        MobclickAgent.onEventObject(DeviceBindManageActivity.this, "devices", map);

        mDeviceRecycler = findViewById(R.id.device_recycler);
        mDeviceRecycler.setLayoutManager(new LinearLayoutManager(DeviceBindManageActivity.this));
        mDeviceRecycler.addItemDecoration(new RecyclerViewDivider().setDividerColor(ContextCompat.getColor(DeviceBindManageActivity.this, R.color.spec_background_color)).setDividerWith(1));
        adapter = new DevicesManageAdapter(deviceList, DeviceBindManageActivity.this);
        mDeviceRecycler.setAdapter(adapter);

        getDataFromNet();
    }

    /**
     * Nothing clears deviceList first, so calling this again would append the same devices a
     * second time.
     */
    private void getDataFromNet() {
        RequestParams requestParams = new RequestParams();
        requestParams.put("serialNo",SeuMobileUtil.getUserSerialNoMd5(getApplicationContext()));
        SeuHttpClient.getClient().post(Urls.QueryUserDevice_URL, requestParams,new SudyJsonHttpResponseHandler(){
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        String result=response.getString("result");
                        // Any result other than "1" only logs the server's reason; the list stays
                        // empty and the user sees nothing.
                        if(result.equals("1")){
                            //数据获取成功
                            JSONArray dataArray = response.getJSONArray("data");
                            // Entries whose valid is not "1" are skipped. A JSONException on any
                            // entry ends the loop in the catch below, and devices added before it
                            // stay listed.
                            for(int i=0;i<dataArray.length();i++){
                                JSONObject object = dataArray.getJSONObject(i);
                                if(object.getString("valid").equals("1")){/* 需要显示的设备 */
                                    UserDevice userDevice=new UserDevice();
                                    // The id arrives as a string and is parsed to a long.
                                    userDevice.setId(Long.parseLong(object.getString("id")));
                                    String user_name = object.getString("name");
                                    // Empty names and empty device names are shown as 未知; a
                                    // missing key throws JSONException instead.
                                    if(user_name.equals("")){
                                        user_name="未知";
                                    }else{
                                        user_name=object.getString("name");
                                    }
                                    userDevice.setName(user_name);

                                    String device_name = object.getString("deviceName");
                                    if(device_name.equals("")){
                                        device_name="未知";
                                    }else{
                                        device_name=object.getString("deviceName");
                                    }
                                    userDevice.setDeviceName(device_name);
                                    userDevice.setLastLoginTime(object.getLong("lastLoginTime"));

                                    // Only "1" sets current to true; any other value stores false.
                                    String current_device = object.getString("current");
                                    if(current_device.equals("1")){
                                        userDevice.setCurrent(true);
                                    }
                                    else{
                                        userDevice.setCurrent(false);
                                    }

                                    deviceList.add(userDevice);
                                    // The adapter is refreshed after each added device, so earlier
                                    // devices stay on screen even if a later entry fails to parse.
                                    adapter.notifyDataSetChanged();
                                }

                            }
                        }else{
                            //数据获取失败
                            SeuLogUtil.error(TAG,response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });

    }
}
