/*
 * Collects a feedback message, optional contact details and up to eight picked pictures, then
 * posts them to the feedback endpoint. A tap on submit goes through sendFeedBack for validation,
 * then createFeedBack, which zips the pictures into one temporary file. When a picture was zipped,
 * a network check showing the data size runs first; otherwise the request goes out at once.
 * uploadMethod then builds the multipart request, and its handler reports the result and closes
 * the screen on success. The picture list is the same instance the grid adapter shows, and the
 * clickale flag blocks a second submission until a failure, cancel or response resets it.
 */
package com.minonix.iportal.mine;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.ScreenUtils;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.ImageSelectionUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.ZipUtil;
import com.minonix.iportal.view.FullyGridLayoutManager;
import com.minonix.iportal.view.GridSpacingItemNotBothDecoration;
import com.minonix.iportal.view.SkinCornerButton;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFeedBackActivity extends SudyActivity {
    private LinearLayout newFeedbackLayout;
    private EditText phoneNumEt, wechatNumEt, qqNumEt, emailNumEt;
    private EditText feedContentEt;
    private SkinCornerButton subFeedBckTv;
    private ProgressDialog progressDialog;
    /**
     * Cleared just before createFeedBack runs. It is set back to true when the zip cannot be
     * opened, when the network check fails, and on HTTP failure, success or cancel. While it is
     * false, later taps pass validation and then return without doing anything.
     */
    private boolean clickale = true;
    private RecyclerView feedbackAddPhoto;//添加图片

    UserFeedBackAddPicAdapter adapter;//添加图片适配器
    /**
     * This is the very list handed to the adapter, so changes here appear in the grid after
     * notifyDataSetChanged.
     */
    List<LocalMedia> dataList = new ArrayList<>();


    @Override
    protected void setRootView() {
        super.setRootView();
        this.setContentView(R.layout.activity_user_feed_back);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        this.setTitleName("意见反馈");
        this.setTitleBack(true, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An analytics event with a small attribute map is recorded each time the screen is
        // created.
        Map<String, Object> objectMap = new HashMap<String, Object>();
        objectMap.put("className", "UserFeedBackActivity");
        objectMap.put("eventId", "feedBack");
        objectMap.put("value", "意见反馈");
        MobclickAgent.onEventObject(this, "feedBack", objectMap);
        initView();
    }

    private void initView() {
        newFeedbackLayout = (LinearLayout) this.findViewById(R.id.newback_layout);
        phoneNumEt = (EditText) this.findViewById(R.id.phone_number);
        wechatNumEt = (EditText) this.findViewById(R.id.wechat_number);
        qqNumEt = (EditText) this.findViewById(R.id.qq_number);
        emailNumEt = (EditText) this.findViewById(R.id.email_number);
        feedContentEt = (EditText) this.findViewById(R.id.feedback_my);
        subFeedBckTv = (SkinCornerButton) this.findViewById(R.id.submit_feed_back);
        // The contact fields are shown only when Urls.TargetType is 901; uploadMethod sends them,
        // and sendFeedBack requires the phone, under the same condition.
        if (Urls.TargetType != 901) {
            newFeedbackLayout.setVisibility(View.GONE);
        }
        subFeedBckTv.setOnClickListener(v -> sendFeedBack(v));

        feedbackAddPhoto = findViewById(R.id.feedback_add_photo);
        // Four columns, matching the four-cell width the adapter computes and the span count of
        // the spacing decoration below.
        FullyGridLayoutManager manager = new FullyGridLayoutManager(this,
                4, GridLayoutManager.VERTICAL, false);
        //设置布局管理器
        feedbackAddPhoto.setLayoutManager(manager);
        // The 8 dp gap is converted to pixels for the current screen density.
        feedbackAddPhoto.addItemDecoration(new GridSpacingItemNotBothDecoration(4, ScreenUtils.dip2px(this, 8.0F), true, false));
        //设置适配器
        adapter = new UserFeedBackAddPicAdapter(this, dataList);
        feedbackAddPhoto.setAdapter(adapter);
        // The position is the adapter index of the long-pressed picture; it is removed only after
        // the user confirms, and setList receives the same list reference.
        adapter.setOnPicLongClickListener(position -> {//长按删除
            AlertDialogUtil.confirm(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dataList.remove(position);
                    adapter.setList(dataList);
                    adapter.notifyDataSetChanged();
                }
            }, "您确定要移除该图片吗？");
        });

        //添加图片
        adapter.setOnAddPicClickListener(position -> {
            if (dataList.size() > 8) {
                toast("最多只能添加 8 张图片！");
            } else {
                // The current selection is passed in with a cap of 8, and request code 1000 is the
                // one onActivityResult handles.
                ImageSelectionUtil.create(this, dataList, 8, 1000);
            }
        });
    }


    private void sendFeedBack(View v) {
        // Hides the keyboard before any toast appears.
        SoftInputUtil.hideSoftInput(v);

        String phoneNumText = phoneNumEt.getText().toString().trim();//手机号
        // The text is trimmed first, so a phone field holding only spaces counts as empty.
        if (Urls.TargetType == 901) {//该版本的手机号是必填的
            if (phoneNumText == null || phoneNumText.length() == 0) {
                this.toast("手机号不能为空");
                return;
            }
        }
        final String content = feedContentEt.getText().toString().trim();
        if (content == null || content.length() == 0) {
            this.toast("内容不能为空");
            return;
        }
        // The 200-character limit applies to the trimmed text, so leading and trailing spaces do
        // not count.
        if (content.length() > 200) {
            this.toast("输入的长度超过最大长度");
            return;
        }
        // This check comes after validation, so invalid input never uses up the one-shot gate.
        if (!clickale) {
            return;
        }
        clickale = false;
        createFeedBack(content);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled picker leaves the current pictures unchanged.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case 1000:
                // The picker's result replaces the whole list instead of being appended, and the
                // grid is refreshed from the shared list.
                dataList.clear();
                dataList.addAll(PictureSelector.obtainMultipleResult(intent));
                adapter.notifyDataSetChanged();
                Log.e("FeedBackPic", "选择图片张数::" + dataList.size());
                for (LocalMedia media : dataList) {
                    Log.e("FeedBackPic", "压缩::" + media.getCompressPath());
                    Log.e("FeedBackPic", "原图::" + media.getPath());
                    Log.e("FeedBackPic", "裁剪::" + media.getCutPath());
                    Log.e("FeedBackPic", "是否开启原图::" + media.isOriginal());
                    Log.e("FeedBackPic", "原图路径::" + media.getOriginalPath());
                    Log.e("FeedBackPic", "Android Q 特有Path::" + media.getAndroidQToPath());
                }
                break;
        }
    }

    private void createFeedBack(final String content) {
        // Nothing is added to this array, so it reaches the server as the text "[]".
        final JSONArray imageUrls = new JSONArray();
        // Every submission writes to this same path, so an older archive is overwritten.
        final String path = SettingManager.DIALOG_OTHER_APK_PATH + "/tempZipFile.zip";

        final File zipFile = new File(path);
        File parentFile = zipFile.getParentFile();
        // The parent directory must exist before FileOutputStream can create the file.
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }

        ZipOutputStream outputStream = null;
        try {
            // If opening fails, the submission stops and the button is enabled again.
            outputStream = new ZipOutputStream(new FileOutputStream(
                    zipFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
            clickale = true;
            toast("意见反馈异常");
            return;
        }

        // The sum of the raw picture sizes, not the size of the compressed archive. This is the
        // figure the network check shows.
        long totalSize = 0;
        boolean canZip = false;
        //把dataList中的path 加入压缩文件
        int index = 0;//文件编号
        for (LocalMedia media : dataList) {
            // Pictures without a real path are skipped, and the entry number only counts pictures
            // that are added. With three pictures where the second has no path, the entries are
            // feedback1.jpg and feedback2.jpg.
            if (TextUtils.isEmpty(media.getRealPath())) continue;
            File file = new File(media.getRealPath());
            totalSize += file.length();
            index++;
            ZipUtil.zipFiles(file, outputStream, "", "feedback" + index + ".jpg");
            canZip = true;
        }


        // Complete the ZIP file
        try {
            // Closing writes the end of the archive, so it has to happen before uploadMethod reads
            // the file. A failure here is only logged.
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        // canZip is true once at least one picture was added. With no pictures the network check
        // is skipped and the empty archive is not attached.
        if (canZip) {
            final long finalTotalSize = totalSize;
            String fileLenth = SeuUtil.changeBtoKb(finalTotalSize);
            SeuMobileUtil.checkNet(this, new SeuMobileUtil.CheckNetListener() {

                @Override
                public void checkFail() {
                    clickale = true;
                }

                @Override
                public void checkDone() {
                    // Runs only if the network check passes; checkFail just re-opens the gate and
                    // nothing is sent.
                    uploadMethod(true, content, zipFile, imageUrls);

                }

            }, fileLenth);
        } else {
            uploadMethod(false, content, zipFile, imageUrls);
        }

    }

    private void uploadMethod(boolean canZip, String content, final File zipFile, final JSONArray imageUrls) {
        RequestParams params = new RequestParams();
        if (Urls.TargetType == 901) {
            // The contact fields are read again here, trimmed, when the request is built.
            params.put("mobilePhone", phoneNumEt.getText().toString().trim());
            params.put("wechat", wechatNumEt.getText().toString().trim());
            params.put("qq", qqNumEt.getText().toString().trim());
            params.put("email", emailNumEt.getText().toString().trim());
        }
        params.put("content", content);
        // The archive stream is attached under a key equal to its absolute path with the file name
        // feedback.zip. If opening it throws, the error is logged and the request is still sent
        // without the attachment.
        if (canZip) {
            FileInputStream fis;
            try {
                fis = new FileInputStream(zipFile);
                params.put(zipFile.getAbsolutePath(), fis, "feedback.zip", "application/zip");
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        }
        params.put("imageUrls", imageUrls.toString());
        params.setNeedLogin(true);
        RequestHandle requestHandle = SeuHttpClient.getClient().post(Urls.CreateFeedBack_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // progressDialog is the dialog created right after post() returns.
                progressDialog.dismiss();
                super.onFailure(statusCode, headers, throwable, errorResponse);
                clickale = true;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                clickale = true;
                if (response != null) {
                    try {
                        // Only a result of "1" counts as success: it thanks the user, clears the
                        // text and closes the screen. Any other value shows an error and logs the
                        // server's reason. A missing key throws JSONException, which is only
                        // logged, and the dialog is still dismissed afterwards.
                        if (response.getString("result").equals("1")) {
                            UserFeedBackActivity.this.toast("感谢您的反馈");
                            feedContentEt.getText().clear();
                            UserFeedBackActivity.this.finish();
                        } else {
                            UserFeedBackActivity.this.toast("意见反馈异常");
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                progressDialog.dismiss();
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onCancel() {
                clickale = true;
                super.onCancel();
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
        // The dialog is built from the previous dialog instance and the handle of the request just
        // started.
        progressDialog = CommonProgressDialog.createCommonProgressDialog(UserFeedBackActivity.this, progressDialog, "正在提交...", requestHandle);
    }


}
