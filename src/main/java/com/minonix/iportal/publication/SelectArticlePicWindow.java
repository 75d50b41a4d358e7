/*
 * Shows a three-button picture dialog and turns the chosen image into a result for whoever opened
 * it. onCreate reads the optional page callback, asks for the camera permission and wires the
 * buttons. The camera and gallery buttons both launch the picture selector through
 * ImageSelectionUtil with the same request code. onActivityResult takes the first returned item,
 * picks its readable path and hands it to handleImg, which either sends a Base64 JSON payload
 * through the callback or sets an activity result, then closes the window. Cancelling, denying the
 * permission or touching outside the buttons closes it with nothing delivered.
 */
package com.minonix.iportal.publication;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.minonix.iportal.R;
import com.minonix.iportal.RelativelyLoginSudyActivity;
import com.minonix.iportal.image.ImageFile;
import com.minonix.iportal.service.js.JsCall;
import com.minonix.iportal.service.js.ParameterPipe;
import com.minonix.iportal.util.ImageSelectionUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog-style activity: the user takes or picks one image, which is compressed, Base64-encoded
 * and passed to the JsCall callback, then the window closes. Started for a result instead (no
 * "jsKey"), it returns the picture (realUrl, thumbUrl, oriUrl, selectImages).
 */
public class SelectArticlePicWindow extends RelativelyLoginSudyActivity {
    private RadioButton cancel;
    private RadioButton pickPic;
    private RadioButton takePic;

    private JsCall.Callback callback;

    /**
     * These permissions are checked when the window opens; if the first one is denied,
     * onRequestPermissionsResult closes the window.
     */
    private String[] DANGROUS_PERMISSIONS = {Manifest.permission.CAMERA};

    private int chooserType ;

    private String filePath;
    private ArrayList<ImageFile> selectImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is looked up in ParameterPipe by the "jsKey" extra. Without that extra,
        // callback stays null, and choosing an image sets it as the window's result.
        if(getIntent() != null && getIntent().getExtras() != null) {
            String js = (String) getIntent().getExtras().get("jsKey");
            if(js != null){
                callback = (JsCall.Callback) ParameterPipe.takeParam(js);
            }
        }
        setContentView(R.layout.select_photo_dialog);
        setTitle("");

        // Runs before the buttons are wired, so on first use the system prompt appears as soon as
        // the dialog opens, and a denial closes the window before a choice is made.
        checkPermissions();

        takePic = (RadioButton) findViewById(R.id.btn_take_photo_my);
        cancel = (RadioButton) findViewById(R.id.btn_cancel_my);
        pickPic = (RadioButton) findViewById(R.id.btn_pick_photo_my);
        takePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickBtn(1);
            }
        });
        pickPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickBtn(2);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickBtn(3);
            }
        });
    }

    /**
     * Maps a button to its action: 1 launches the camera, 2 the gallery, and 3 closes without a
     * result; any other index does nothing.
     */
    private void clickBtn(int index) {
        switch (index) {
            case 1:
                takePicture();
                break;
            case 2:
                chooseImage();
                break;
            case 3:
                finish();
                break;
            default:
                break;
        }
    }

    private int limitCount = 1;
    /**
     * Holds the selector's latest result; it is cleared and refilled on every returned result, so
     * two selections are never mixed.
     */
    private List<LocalMedia> dataList = new ArrayList<>();
    /**
     * Camera and gallery launch with the same request code, so onActivityResult cannot tell them
     * apart and handles both in one branch.
     */
    private void chooseImage() {
        ImageSelectionUtil.create(this, dataList, REQUEST_CODE_PERMISSION);
    }

    private void takePicture() {
        ImageSelectionUtil.create(this, REQUEST_CODE_PERMISSION);
    }

    /**
     * Collects only the permissions not yet granted and asks for all of them in one request under
     * REQUESTPERMISSION; when every one is already granted no prompt is shown.
     */
    private void checkPermissions() {
        //创建一个mPermissionList，逐个判断哪些权限未授予，未授予的权限存储到mPermissionList中
        List<String> mPermissionList = new ArrayList<>();
        for (int i = 0; i < DANGROUS_PERMISSIONS.length; i++) {
            if (ContextCompat.checkSelfPermission(this, DANGROUS_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(DANGROUS_PERMISSIONS[i]);
            }
        }

        //判断是否为空
        if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
            ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[mPermissionList.size()]), REQUESTPERMISSION);
        }
    }

    private int REQUESTPERMISSION = 1000;
    /**
     * Looks only at the first result and ignores the request code. An empty result array, as when
     * the request is interrupted, also counts as a denial, so the user sees a toast and the window
     * closes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            ToastUtil.show("请求权限失败，请手动允许后重试。");
            finish();
        }
    }

    /**
     * Touches that no button consumes, such as taps outside the buttons, close the window with no
     * result, the same as the cancel button.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

    /**
     * Request code for both selector launches; only results under this code reach handleImg.
     */
    final int REQUEST_CODE_PERMISSION = 1001;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // The list is replaced, not appended to. If nothing was selected the list is empty and
            // the method returns early, leaving the dialog open for another choice.
            dataList.clear();
            dataList.addAll(PictureSelector.obtainMultipleResult(data));
            if (dataList == null || dataList.size() == 0) {
                return;
            }
            // Only the first item is used, even if the selector returned more.
            LocalMedia media = dataList.get(0);
            String path;
            // On Android 10 and later a non-empty Android Q path is preferred; for example, an
            // item whose Android Q path is empty falls back to getPath(). Below Android 10,
            // getPath() is always used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (media.getAndroidQToPath() != null && media.getAndroidQToPath().length() > 0) {
                    path = media.getAndroidQToPath();
                    handleImg(path);
                } else {
                    path = media.getPath();
                    handleImg(path);
                }
            } else {
                path = media.getPath();
                handleImg(path);
            }
            // Debug output of each path variant of the chosen item; it runs after handleImg, by
            // which time finish() has already been requested for any non-null path.
            Log.e("zjj", "压缩::" + media.getCompressPath());
            Log.e("zjj", "原图::" + media.getPath());
            Log.e("zjj", "裁剪::" + media.getCutPath());
            Log.e("zjj", "是否开启原图::" + media.isOriginal());
            Log.e("zjj", "原图路径::" + media.getOriginalPath());
            Log.e("zjj", "Android Q 特有Path::" + media.getAndroidQToPath());
        } else if (requestCode == REQUESTPERMISSION) {
            dataList.clear();
            dataList.addAll(PictureSelector.obtainMultipleResult(data));
            Log.e("zjj", "选择图片张数::" + dataList.size());
            for (LocalMedia media : dataList) {
                Log.e("zjj", "压缩::" + media.getCompressPath());
                Log.e("zjj", "原图::" + media.getPath());
                Log.e("zjj", "裁剪::" + media.getCutPath());
                Log.e("zjj", "是否开启原图::" + media.isOriginal());
                Log.e("zjj", "原图路径::" + media.getOriginalPath());
                Log.e("zjj", "Android Q 特有Path::" + media.getAndroidQToPath());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * A null path leaves the window open. With a non-null path, the window always finishes,
     * whether or not a callback exists and whether or not encoding succeeds; without a callback it
     * first sets the picture as its result.
     */
    private void handleImg(String filePath) {
        if(filePath != null) {
            if (callback != null) {
                Bitmap bmp = null;
                try {
                    JSONObject json = new JSONObject();
                    {
                        if (Urls.TargetType == 401) {
                            bmp = ImageUtil.compress(filePath);
                        } else {
                            bmp = ImageUtil.compress(filePath);
                        }
                        // The payload carries the Base64 image under "pic" with a data-URI prefix,
                        // plus a file name made of the current time in milliseconds followed by
                        // .jpg.
                        json.put("pic", "data:image/gif;base64," + ImageUtil.imgToBase64(bmp));
                        json.put("fileName", System.currentTimeMillis() + ".jpg");
                        JsCall.Result result = new JsCall.Result(1, null, json);
                        callback.sendResult(result);
                    }
                } catch (Exception e) {
                    // Failures are printed and logged but not rethrown, so the page receives no
                    // result and the window still closes.
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }finally {
                    // Recycled in finally so the compressed bitmap's pixel memory is released
                    // whether sending succeeds or throws; bmp stays null if compression itself
                    // fails.
                    if(bmp != null) {
                        bmp.recycle();
                    }
                }
            } else {
                // Started for a result (no page callback): the picture goes back to the caller.
                ImageUtil.setPickResult(this, filePath);
            }
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
