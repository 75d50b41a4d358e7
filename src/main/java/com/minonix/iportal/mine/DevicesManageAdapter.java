/*
 * Shows the user's logged-in devices in a RecyclerView and lets the user remove any device except
 * the current one. Each row is bound from a UserDevice, and rows for other devices show a remove
 * control. Clicking it posts a delete request with the device id and the current user's serial. On
 * a "1" result the adapter drops the row at the clicked position from the list it was given and
 * redraws every row. One isClicking flag, shared by all rows, blocks further removal clicks until
 * the request's success or failure callback clears it.
 */
package com.minonix.iportal.mine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DevicesManageAdapter extends RecyclerView.Adapter<DevicesManageAdapter.DeviceHolder> {


    /**
     * Holds the four row views, found once when the row is created, so binding a recycled row does
     * not look them up again.
     */
    class DeviceHolder extends RecyclerView.ViewHolder{

        private final TextView mDeviceName;
        private final TextView mDeviceIntro;
        private final TextView mDeviceOp;
        private final TextView mDeviceState;

        public DeviceHolder(View view) {
            super(view);
            mDeviceName = (TextView) view.findViewById(R.id.item_user_device_name);
            mDeviceIntro = (TextView) view.findViewById(R.id.item_user_device_intro);
            mDeviceOp = (TextView) view.findViewById(R.id.item_user_device_op);
            mDeviceState = (TextView) view.findViewById(R.id.item_user_device_state);
        }
    }

    /**
     * This is the same list object the caller passed in, so removals below change the caller's
     * list too. Null counts as zero rows.
     */
    private List<UserDevice> data;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Shared by all rows, so only one removal request can be in flight; it is cleared on any
     * reply or failure.
     */
    private boolean isClicking = false;
    /**
     * Used as the log tag when the server rejects a removal, so these errors carry this adapter
     * instance's identity string.
     */
    private String TAG = this.toString();

    public DevicesManageAdapter(List<UserDevice> data, Context context) {
        this.data = data;
        this.context = context;
        // The inflater is created once from the context and reused for every row.
        this.inflater = LayoutInflater.from(context);
    }

    @NonNull

    @Override
    public DeviceHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself; viewGroup is still
        // passed so the row's layout params are resolved.
        return new DeviceHolder(inflater.inflate(R.layout.item_user_device_manage,viewGroup,false));
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceHolder viewHolder, int i) {
        final UserDevice device = data.get(i);
        viewHolder.mDeviceName.setText(device.getName());
        // The intro line is the formatted last-login time, then three spaces, then the device
        // name.
        viewHolder.mDeviceIntro.setText(DateUtil.getDateStr3(device.getLastLoginTime()) + "   " + device.getDeviceName());
        // The current device shows the state label and hides the remove control. The empty
        // listener replaces any removal listener left on a recycled row, so this row cannot send a
        // delete for the current device.
        if (device.isCurrent()){
            viewHolder.mDeviceState.setVisibility(View.VISIBLE);
            viewHolder.mDeviceOp.setVisibility(View.GONE);
            viewHolder.mDeviceOp.setOnClickListener(view -> {

            });
        }else{
            viewHolder.mDeviceState.setVisibility(View.GONE);
            viewHolder.mDeviceOp.setVisibility(View.VISIBLE);
            // The position captured here is the bind-time index i. downDevice uses it after the
            // reply arrives to choose which entry to drop.
            viewHolder.mDeviceOp.setOnClickListener(view -> {
                // Any pending removal blocks this click, whichever row started it. For example,
                // tapping two rows quickly sends only the first request.
                if (isClicking) return;
                isClicking = true;
                downDevice(device.getId(),i);
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero items, so onBindViewHolder is never asked to read from it.
        return data == null ? 0 : data.size();
    }

    /**
     * Sends deviceId and serialNo. serialNo is the current user's device value, or an empty string
     * when no user is set.
     */
    private void downDevice(long id, int position) {
        RequestParams params = new RequestParams();
        params.put("deviceId",id);
        params.put("serialNo",SeuMobileUtil.getCurrentUser() != null ? SeuMobileUtil.getCurrentUser().getDevice() : "");
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.DeleteUserDevice_URL,params,new SudyJsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null){
                    try {
                        // Only a "1" result removes a row; any other result logs the server's
                        // reason. A missing key throws JSONException, which is logged, and nothing
                        // is removed.
                        if (response.getString("result").equals("1")){
                            // The bounds check guards against a list that shrank meanwhile. For
                            // example, with position 2 and a list now of size 2, nothing is
                            // removed, but the list is still redrawn.
                            if (position < data.size()){
                                data.remove(position);
                            }
                            notifyDataSetChanged();
                        }else{
                            SeuLogUtil.error(TAG,response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                // The flag is cleared after every success reply, including a null body or a parse
                // error, so the remove buttons work again.
                isClicking = false;
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // The failure path also clears the flag, so a network error does not leave removal
                // blocked.
                isClicking = false;
            }
        });
    }
}
