/*
 * Lets the user write a group notice with a subject, a body and an optional picture, and posts it
 * for the group whose id arrives as the "boxId" extra. Tapping the title's right text runs
 * handleNotice, which checks the lengths. Without a picture it calls createNotice directly; with
 * one it runs the network check, then the limit and space check, then uploadPhoto, which passes
 * the returned resId on to createNotice. The picture path comes back from SelectArticlePicWindow
 * in onActivityResult, and a long press clears it. On success the GroupNotice, now carrying the
 * server's id, is returned as the "notice" result extra and the screen closes.
 */
package com.minonix.iportal.msg.notice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.msg.GroupNotice;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.publication.SelectArticlePicWindow;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.ClusterUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogClusterNoticeAddActivity extends SudyActivity {


    /*界面控件*/
    private EditText subjectView;
    private EditText contentView;

    /**
     * Tapping it opens the picture picker; a long press removes the chosen picture.
     */
    ImageView noticeImage;

    TextView editView;
    /**
     * An empty string means no picture, and handleNotice branches on its length. It is set from
     * the picker's "realUrl" extra.
     */
    String noticeImagePath = "";//图片路径

    //服务操作要用的参数
    private String boxId;
    /**
     * handleNotice stores the validated subject and content here, and createNotice reads them
     * later, after the asynchronous checks and upload have finished.
     */
    private String subject ="";
    private String content ="";

    /**
     * Set once validation passes and cleared when the request chain ends, so repeated taps on
     * "send" start only one request chain. The checkNet and checkLimitAndSpace checkFail
     * callbacks also clear it.
     */
    private boolean isClicking = false;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_msg_group_notice_add);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        this.setTitleBack(true, R.drawable.nav_back_white);
        this.setTitleName("添加群公告");
        this.setTitleNameColor(ContextCompat.getColor(this, R.color.white));
        this.setToolBarColor(R.color.primaryColor);
        this.setTitleRightText("发送");
        this.setTitleRightTextColor(ContextCompat.getColor(this, R.color.white));

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the title's right text sends the notice; every other click goes only to the base
        // class.
        switch (v.getId()) {
            case R.id.title_rightTv:
                handleNotice();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The id is sent as-is in the create request, but with a "b:" prefix for the limit check
        // and for the upload's toUserId.
        boxId = intent.getStringExtra("boxId");
        subjectView = (EditText) findViewById(R.id.msg_notice_subject);
        contentView = (EditText) findViewById(R.id.msg_notice_content);
        noticeImage = (ImageView) findViewById(R.id.msg_notice_photo);
        editView = (TextView) findViewById(R.id.msg_notice_photo_edit);

        final DialogClusterNoticeAddActivity activity = this;
        noticeImage.setOnLongClickListener(v -> {
            // Asks for confirmation, then restores the placeholder, empties the path so the next
            // send skips the upload, and resets the label. Returning true consumes the long press,
            // so the tap listener does not also open the picker.
            AlertDialogUtil.confirm(activity.activity, new AlertDialogConfirmListener() {
                @Override
                public void onConfirm() {
                    noticeImage.setImageResource(R.drawable.photo_add);
                    noticeImagePath = "";
                    editView.setText("添加照片");
                }
            }, new String[]{"您确定要移除该图片吗？"});

            return true;
        });

        noticeImage.setOnClickListener(view -> {
            // Request code 1000 is the one onActivityResult matches.
            activity.startActivityForResult(new Intent(activity,
                    SelectArticlePicWindow.class), 1000);

        });


    }

    /**
     * Accepts a subject of 4 to 40 characters and content of 15 to 500, both inclusive. For
     * example, a 3-character subject is rejected and a 40-character one passes. Returns at once
     * while a request chain is already running.
     */
    private void handleNotice(){
        if(isClicking)return;
        subject = subjectView.getText().toString();
        content = contentView.getText().toString();
        if(subject.length()<4){
            toast("标题字数太少");
            return ;
        }
        if(subject.length()>40){
            toast("标题字数太多");
            return ;
        }
        if(content.length()<15){
            toast("内容字数太少");
            return ;
        }
        if(content.length()>500){
            toast("内容字数太多");
            return ;
        }
        // The flag is set only after validation, so a rejected attempt never locks the send
        // button.
        isClicking = true;
        if(noticeImagePath.length()==0){
            createNotice("");
        }else {
            final File file = new File(noticeImagePath);
            // checkNet receives the size as a KB string, while checkLimitAndSpace receives the raw
            // byte count from file.length(), which is 0 if the file does not exist.
            String fileSize=SeuUtil.changeBtoKb(file.length());
            SeuMobileUtil.checkNet(this, new SeuMobileUtil.CheckNetListener() {
                @Override
                public void checkDone() {

                    // Writes the shared static SeuMobileUtil.boxId, with the same "b:" prefix
                    // uploadPhoto uses, just before the limit check starts.
                    SeuMobileUtil.boxId = "b:" +boxId;
                    SeuMobileUtil.checkLimitAndSpace(file.length(),new SeuMobileUtil.CheckLimitSpaceListener() {

                        @Override
                        public void checkDone() {

                            uploadPhoto();
                        }

                        @Override
                        public void checkFail() {
                            isClicking = false;
                        }
                    });
                }

                @Override
                public void checkFail() {
                    isClicking = false;
                }
            },fileSize);
        }
    }

    /**
     * An empty resId means the notice has no picture. The local GroupNotice is the object returned
     * to the caller; the request carries only boxId, isTop, subject, content and pictures.
     */
    private void createNotice(String resId){
        final GroupNotice notice = new GroupNotice();
        notice.setContent(content);
        notice.setSubject(subject);
        notice.setIsTop(0);
        // createTime is the device clock in milliseconds, as a decimal string;
        // DialogClusterNoticeDetailActivity parses this form with Long.parseLong.
        notice.setCreateTime("" + System.currentTimeMillis());
        User mine=SeuMobileUtil.getCurrentUser();
        // Without a current user the screen closes and no request is sent.
        if(mine==null){
            finish();
            return;
        }
        notice.setCreaterName(mine.getUserName());
        notice.setCreaterId("" + mine.getId());
        // Every group member starts out counted as an unread reader.
        notice.setUnReadersCount(ClusterUtil.getClusterMembers(this,boxId));
        if(resId.equals("")){
            notice.setPictures("[]");
        }else {
            // Builds a one-element array whose "pic" value is itself a serialized JSON string
            // holding format "jpg", width 0, height 0 and the resId, so the pic field is nested
            // text rather than an object.
            JSONArray pic_array=new JSONArray();
            JSONObject pic_item=new JSONObject();
            JSONObject pic_obj=new JSONObject();
            try {
                pic_obj.put("format","jpg");
                pic_obj.put("width",0);
                pic_obj.put("height", 0);
                pic_obj.put("resId",resId);
                pic_item.put("pic",pic_obj.toString());
                pic_array.put(pic_item);
            }catch (JSONException ex){
                ex.printStackTrace();
                SeuLogUtil.error(ex);
            }
            notice.setPictures(pic_array.toString());
        }
        RequestParams params = new RequestParams();
        params.put("boxId", boxId);
        params.put("isTop", 0);
        params.put("subject", subject);
        params.put("content", content);
        params.put("pictures", notice.getPictures());
        SeuHttpClient.getClient().post(Urls.GROUP_CREATE_NOTICE_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Cleared on failure so the user can tap send again.
                isClicking = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                isClicking = false;
                if(response!=null){
                    try {
                        // A result of "1" means the server created the notice, and "data" holds
                        // its id. Any other result logs "reason" and keeps the screen open with
                        // the flag cleared.
                        if(response.getString("result").equals("1")){
                            toast("创建成功");
                            String noticeId = response.getString("data");
                            notice.setNoticeId(noticeId);
                            Intent i = new Intent();
                            i.putExtra("notice", notice);
                            setResult(RESULT_OK, i);
                            finish();
                        }else {
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                // The base handler still runs after handling, even when the activity has just
                // finished.
                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    private void uploadPhoto(){
        File file = new File(noticeImagePath);
        RequestParams files = new RequestParams();
        try {
            // Multipart post of the chosen file, with "b:" marking the group as receiver and "u:"
            // marking the current user as sender.
            files.put("upload", file, "application/octet-stream");
            files.put("format", "jpg");
            files.put("fileName", file.getName());
            files.put("toUserId", "b:" + boxId);
            files.put("fromUserId", "u:" + SeuMobileUtil.getCurrentUserId());
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            SeuLogUtil.error(e1);
        }
        SeuHttpClient.getClient().post(Urls.MSG_FILE_UPLOAD_URL, files, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                isClicking = false;
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The flag is cleared first and then set again only when the upload succeeds. That
                // keeps it true across the following create request, and leaves it false after an
                // error result or a parse error so the user can retry.
                isClicking = false;
                if(response!=null){
                    try {
                        if(response.getString("result").equals("1")){
                            String resId = response.getJSONObject("data").getString("resId");
                            isClicking = true;
                            createNotice(resId);
                        }else {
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


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker leaves the current picture unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        if(requestCode == 1000){

            if(data==null)return;

            String thumbUrl = null;
            if(data.getStringExtra("thumbUrl") !=null){
                thumbUrl = data.getStringExtra("thumbUrl");
            }
            // realUrl is the file that gets uploaded; thumbUrl only drives the preview loaded
            // below.
            noticeImagePath = data.getStringExtra("realUrl");

            Glide.with(this)
                    .load("file:///" + thumbUrl)
                    .placeholder(R.drawable.app_icon_bg)
                    .error(R.drawable.app_icon_bg).into(noticeImage);
            // The label now offers to change the picture; the long-press reset restores "添加照片".
            editView.setText("更改照片");

        }
    }

}
