/*
 * Shows one group notice in a web view and lets the user delete it. With a non-empty "boxId"
 * extra, it builds the detail URL from boxId and noticeId, shows the creator's avatar, name and
 * publish time from the extras, and keeps the delete item. Otherwise it loads the "url" extra as
 * given and hides both the creator area and the delete item. Deleting posts boxId and noticeId,
 * and on result "1" the activity returns the noticeId and closes.
 */
package com.minonix.iportal.msg.notice;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuWebView;

import cz.msebera.android.httpclient.Header;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogClusterNoticeDetailActivity extends SudyActivity {

    private String url;
    /*界面控件*/
    private SeuWebView         webView;
    private ImageView headView;
    private TextView nameView;
    private TextView remarkView;
    private LinearLayout layout_msg;
    /*服务操作要用的参数*/
    private String             boxId;
    private String             noticeId;
    private String             createrId;
    private String             createrName;
    private String             createTime;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_msg_group_notice);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        this.setTitleBack(true, R.drawable.nav_back_white);
        this.setTitleName("详情");
        this.setTitleNameColor(ContextCompat.getColor(this, R.color.white));
        this.setToolBarColor(R.color.primaryColor);
        // The delete item is shown here and hidden again in onCreate when no boxId was passed.
        this.showTitleRes(R.id.delete_white);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The base handler runs whether or not the delete item was chosen.
        if(item.getItemId()==R.id.delete_white){
            httpDeleteNotice();
        }
        return super.onMenuItemClick(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = (SeuWebView) findViewById(R.id.msg_group_notice);
        Intent intent = getIntent();
        boxId = intent.getStringExtra("boxId");
        noticeId = intent.getStringExtra("noticeId");
        createrId = intent.getStringExtra("createrId");
        createrName = intent.getStringExtra("createrName");
        createTime = intent.getStringExtra("createTime");
        // A non-empty boxId selects group mode. For example, boxId "12" and noticeId "34" give the
        // detail URL followed by "?boxId=12&noticeId=34", with the values concatenated as-is.
        if(null != boxId && boxId.length() > 0){
            url = Urls.GROUP_QUERY_NOTICE_DETAIL_URL + "?boxId=" + boxId + "&noticeId=" + noticeId;
        }else{
            url = intent.getStringExtra("url");
            // Without a group there is nothing to delete, so the delete item is hidden.
            findViewById(R.id.delete_white).setVisibility(View.GONE);
        }
        webView.loadUrl(url);
        headView = (ImageView) findViewById(R.id.msg_group_notice_image);
        nameView = (TextView) findViewById(R.id.msg_group_notice_name);
        remarkView = (TextView) findViewById(R.id.msg_group_notice_remark);

        if(null != boxId && boxId.length() > 0){
            ShowHeadUtil.getInstance(this).showNormalDetailHead(createrId,headView);
            nameView.setText(createrName);
            Date date = new Date();
            // createTime must be a decimal millisecond string, as DialogClusterNoticeAddActivity
            // writes it; a null or non-numeric value makes parseLong throw NumberFormatException.
            date.setTime(Long.parseLong(createTime));
            remarkView.setText("发布于  " + DateUtil.getDateStr2(date));
        }else{
            // Without a group, the creator header and the message layout are all hidden.
            headView.setVisibility(View.GONE);
            nameView.setVisibility(View.GONE);
            remarkView.setVisibility(View.GONE);
            findViewById(R.id.layout_msg).setVisibility(View.GONE);
        }
    }

    private void httpDeleteNotice() {
        RequestParams params = new RequestParams();
        params.put("boxId", boxId);
        params.put("noticeId",noticeId);
        SeuHttpClient.getClient().post(Urls.GROUP_DELETE_NOTICE_URL, params,new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failure only reaches the base handler, so the screen stays open.
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        // On result "1", the deleted id goes back as the "noticeId" extra with
                        // RESULT_OK; any other result logs "reason" and keeps the screen open.
                        if (response.getString("result").equals("1")) {
                            Intent data = new Intent();
                            data.putExtra("noticeId",noticeId);
                            setResult(RESULT_OK,data);
                            finish();
                        } else {
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);

                    }
                }
                super.onSuccess(statusCode, headers, response);
            }
        });
    }
}
