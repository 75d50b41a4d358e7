/*
 * Acts as the picker for a web page's file input. It takes the WebView upload callback, either a
 * single-Uri one or a Uri-array one, out of ParameterPipe under the key the intent carries. It
 * then offers three buttons: pick a file (or take a photo), pick an image, or cancel. The matching
 * case in onActivityResult turns the returned data, a data string or file paths, into Uris. It
 * hands them to whichever callback is present, clears that field so the page is answered once, and
 * finishes. Cancel, back and a denied camera permission all answer with null.
 */
package com.minonix.iportal.service.js;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.donkingliang.imageselector.utils.ImageSelector;
import com.minonix.iportal.R;
import com.minonix.iportal.RelativelyLoginSudyActivity;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FileChooseActivity extends RelativelyLoginSudyActivity {
    /**
     * Callback that takes one Uri; it is nulled after each delivery so no second answer is sent.
     */
    private ValueCallback<Uri> uploadCallback;
    /**
     * Callback that takes a Uri array; at most one of this and uploadCallback is filled, because
     * onCreate uses else-if.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Request codes that onActivityResult matches on; the image picker on older systems reuses
     * FILECHOOSER_RESULTCODE, so its result goes through the file branch.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;
    private final static int CAMERA_RESULTCODE = 2;
    private final static int NEWIMAGECHOOSER_RESULTCODE = 3;

    private final static int NEWFILECHOOSER_RESULTCODE = 4;
    /**
     * Where the camera is told to write, kept so the camera result can fall back to this file when
     * the returned intent has no data.
     */
    private String cameraFilePath;
    private String key;
    public final static String UploadCallbackKey="UploadCallbackKey";
    public final static String UploadMessageAboveLKey="UploadMessageAboveLKey";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_file_dialog);
        this.setTitle("");
        // Runs before the buttons are wired, so a missing camera permission is requested as soon
        // as the dialog opens.
        checkPermissions();
        // The single-Uri key is checked first, so if both extras were present only uploadCallback
        // would be filled.
        if (getIntent().getStringExtra(UploadCallbackKey)!=null){
            key=getIntent().getStringExtra(UploadCallbackKey);
            uploadCallback = (ValueCallback) ParameterPipe.takeParam(key);
        }else if (getIntent().getStringExtra(UploadMessageAboveLKey)!=null){
            key=getIntent().getStringExtra(UploadMessageAboveLKey);
            uploadMessageAboveL = (ValueCallback) ParameterPipe.takeParam(key);
        }
        final FileChooseActivity activity = this;
        RadioButton btnChooseFile = (RadioButton) findViewById(R.id.btn_choose_file);
        RadioButton btnChooseImage = (RadioButton) findViewById(R.id.btn_choose_image);
        RadioButton btnCancelMy = (RadioButton) findViewById(R.id.btn_cancel_my);

        // When Urls.TargetType is 901 the file button becomes a camera button, and its click
        // handler branches on the same test.
        if(Urls.TargetType == 901){
            btnChooseFile.setText("选择拍照");
        }
        btnChooseFile.setOnClickListener(v -> {
            if(Urls.TargetType == 901){
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The name is the current time in milliseconds, so each capture writes a new file
                // in the temp directory.
                cameraFilePath = FileUtil.getDirectory("/com.minonix.iportal/temp") + File.separator + Calendar.getInstance().getTimeInMillis() + ".jpg";
                File out = new File(cameraFilePath);
                Uri uri = null;
                if (Build.VERSION.SDK_INT >= 24) {
                    uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", out);
                } else {
                    uri = Uri.fromFile(out);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                activity.startActivityForResult(Intent.createChooser(intent, "选择拍照"), CAMERA_RESULTCODE);
            }else{
                // 小于 4.4 的使用传统的文件选择
                if (Build.VERSION.SDK_INT < 19) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    activity.startActivityForResult(Intent.createChooser(intent, "文件选择"), FILECHOOSER_RESULTCODE);

                } else { // 4.4 及以上使用最新的文件获取向导
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    activity.startActivityForResult(Intent.createChooser(intent, "文件选择"), FILECHOOSER_RESULTCODE);
                }
            }

        });

        btnChooseImage.setOnClickListener(v -> {
            // From API 30 the ImageSelector library is used with single choice and the camera
            // enabled; it reports paths under "select_result", which are read in the
            // NEWIMAGECHOOSER_RESULTCODE case.
            if (Build.VERSION.SDK_INT >= 30) {
                ImageSelector.builder()
                        .useCamera(true) // 设置是否使用拍照
                        .setSingle(true)  //设置是否单选
                        .canPreview(true) //是否可以预览图片
                        .start(FileChooseActivity.this, NEWIMAGECHOOSER_RESULTCODE); // 打开相册
            } else {
                //Android 11 以下直接调用文件管理器
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                Log.e("jyang","图片选择：");
                // Uses FILECHOOSER_RESULTCODE, so the picked image's Uri is handled by the same
                // branch as a picked file.
                activity.startActivityForResult(Intent.createChooser(intent, "图片选择"), FILECHOOSER_RESULTCODE);
            }
        });

        btnCancelMy.setOnClickListener(v -> {

            // If no callback was received there is nothing to answer, so the activity just closes.
            if (uploadCallback == null && uploadMessageAboveL == null){
                activity.finish();
                return;
            }else{

                if (uploadCallback != null){
                    uploadCallback.onReceiveValue(null);
                    uploadCallback = null;
                }else{
                    if (uploadMessageAboveL != null){
                        uploadMessageAboveL.onReceiveValue(null);
                        uploadMessageAboveL = null;
                    }
                }

            }
            activity.finish();

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Result of the file picker, or of the image picker below API 30.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            Log.e("jyang","图片选择2：");
            if (uploadCallback == null && uploadMessageAboveL == null) {
                return;
            }
            // A cancelled pick, or a missing intent, yields null, which the single-Uri callback
            // receives as "no file".
            Uri result = (intent == null || resultCode != RESULT_OK) ? null
                    : intent.getData();

            // The array callback rereads the intent itself in onActivityResultAboveL, so that it
            // can collect several ClipData items.
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (uploadCallback != null) {
                uploadCallback.onReceiveValue(result);
                uploadCallback = null;
            }
            finish();
        } else if (requestCode == CAMERA_RESULTCODE) {
            // When EXTRA_OUTPUT is given the returned intent may carry no data, so the file
            // written at cameraFilePath is checked instead; a cancelled capture leaves no file,
            // and result stays null.
            Uri result = intent != null && intent.getData() != null ? intent.getData() : null;
            //返回uri为null时 查看是否本地存在拍照的文件
            if (result == null && hasFile(cameraFilePath)) {
                if (Build.VERSION.SDK_INT >= 24) {
                    result = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(cameraFilePath));
                } else {
                    result = Uri.fromFile(new File(cameraFilePath));
                }
            }

            // The array callback is served first. If a Uri exists but no callback holds it, result
            // is reset to null, and the block below then finds no callback left to answer.
            if (uploadMessageAboveL != null && result != null) {
                uploadMessageAboveL.onReceiveValue(new Uri[]{result});
                uploadMessageAboveL = null;
            } else {
                if (uploadCallback != null && result != null) {
                    uploadCallback.onReceiveValue(result);
                    uploadCallback = null;
                } else {
                    result = null;
                }
            }
            //返回结果为空时 不上传
            if (result == null) {
                if (uploadMessageAboveL != null) {
                    uploadMessageAboveL.onReceiveValue(null);
                    uploadMessageAboveL = null;
                } else {
                    if (uploadCallback != null) {
                        uploadCallback.onReceiveValue(null);
                        uploadCallback = null;
                    }
                }
            }
            finish();
        } else if (requestCode == NEWIMAGECHOOSER_RESULTCODE) {
            // Only the array callback is served for ImageSelector results.
            if (uploadMessageAboveL == null) {
                return;
            }
            List<String> images = (intent == null || resultCode != RESULT_OK) ? null
                    : intent.getStringArrayListExtra("select_result");
            // Only the first path is used: for ["/a.jpg", "/b.jpg"] the callback gets one Uri,
            // built from "/a.jpg".
            if (images != null && images.size() > 0) {
                Uri[] uris = new Uri[1];
                if (Build.VERSION.SDK_INT >= 24) {
                    uris[0] = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(images.get(0)));
                } else {
                    uris[0] = Uri.fromFile(new File(images.get(0)));
                }
                uploadMessageAboveL.onReceiveValue(uris);
                uploadMessageAboveL = null;
            } else {
                uploadMessageAboveL.onReceiveValue(null);
                uploadMessageAboveL = null;
            }
            finish();
        } else if (requestCode == NEWFILECHOOSER_RESULTCODE) {
            if (uploadMessageAboveL == null) {
                return;
            }
            // Reads paths from "extra_result_selection"; when that list is absent, or the intent
            // is null, the callback gets null.
            List<String> images = (intent == null
                    || intent.getStringArrayListExtra("extra_result_selection")==null) ? null
                    : intent.getStringArrayListExtra("extra_result_selection");
            if (images != null) {
                Uri[] uris = new Uri[1];
                if (Build.VERSION.SDK_INT >= 24) {
                    uris[0] = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(images.get(0)));
                } else {
                    uris[0] = Uri.fromFile(new File(images.get(0)));
                }
                uploadMessageAboveL.onReceiveValue(uris);
                uploadMessageAboveL = null;
            } else {
                uploadMessageAboveL.onReceiveValue(null);
                uploadMessageAboveL = null;
            }
            finish();
        }
    }

    /**
     * new File(null) throws NullPointerException, which is caught here, so a null path such as an
     * unset cameraFilePath yields false rather than an exception.
     */
    public static boolean hasFile(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Collects one Uri per ClipData item for multi-select pickers. A non-null data string then
     * replaces that array, so a clip of three items plus a data string gives a one-element array.
     * A non-OK result or a null intent delivers null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILECHOOSER_RESULTCODE || uploadMessageAboveL == null)
            return;

        Uri[] results = null;

        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        if (results != null) {
            uploadMessageAboveL.onReceiveValue(results);
            uploadMessageAboveL = null;
        } else {
            uploadMessageAboveL.onReceiveValue(null);
            uploadMessageAboveL = null;
        }
    }

    // 动态权限
    private String[] DANGEROUS_PERMISSIONS = { Manifest.permission.CAMERA };

    private void checkPermissions() {
        List<String> permissions = new ArrayList<>();
        for (int i = 0; i < DANGEROUS_PERMISSIONS.length; i++) {
            int per = ContextCompat.checkSelfPermission(this, DANGEROUS_PERMISSIONS[i]);
            if ( per != PackageManager.PERMISSION_GRANTED) {
                permissions.add(DANGEROUS_PERMISSIONS[i]);
            }
        }
        if (permissions.size() > 0) {
            // Request code 1000; onRequestPermissionsResult does not compare codes, so any
            // permission result reaches its check.
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 1000);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is looked at, which matches the single entry in
        // DANGEROUS_PERMISSIONS; a denial shows a toast and then cancels through onBackPressed.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            ToastUtil.show("请求权限失败，请手动允许后重试。");
            onBackPressed();
        }
    }

    /**
     * Back is routed through the cancel button, so any waiting callback gets null before the
     * activity finishes; super.onBackPressed is not called.
     */
    @Override
    public void onBackPressed() {
        // the page's file input waits for an answer also when nothing is picked
        findViewById(R.id.btn_cancel_my).performClick();
    }
}
