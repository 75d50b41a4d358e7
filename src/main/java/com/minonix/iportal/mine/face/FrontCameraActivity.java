/*
 * Shows a round front-camera preview, lets the user take one picture, and hands it back to a
 * JavaScript caller as a JPEG data URI. The caller's callback is looked up in ParameterPipe with
 * the jsKey extra. The type extra picks the title and is passed on with the capture request. The
 * camera is built only after the first layout pass has sized the preview and the camera permission
 * is granted. The captured image then arrives as a FaceSuccessEvent on EventBus, is sent through
 * the callback, and the activity finishes.
 */
package com.minonix.iportal.mine.face;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.event.FaceSuccessEvent;
import com.minonix.iportal.service.js.JsCall;
import com.minonix.iportal.service.js.ParameterPipe;
import com.minonix.iportal.util.SeuLogUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FrontCameraActivity extends SudyActivity implements ViewTreeObserver.OnGlobalLayoutListener, CameraListener {
    private static final String TAG = "CameraActivity";

    private static final int ACTION_REQUEST_PERMISSIONS = 0x001;

    private static final String[] NEEDED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
    };

    private TextView takePhoto;

    /**
     * Holds the string carried by the last FaceSuccessEvent, which is sent on as base64 JPEG data.
     */
    private String bitmap;
    /**
     * Value of the type extra: "normal" switches the title, and the value is passed unchanged to
     * CameraHelper.take.
     */
    private String type;

    /**
     * Stays null until initCamera runs, so the button handler and the lifecycle methods check it
     * before use.
     */
    private CameraHelper cameraHelper;

    private RoundTextureView textureView;

    private static final int CAMERA_ID = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private Camera.Size previewSize;

    /**
     * Null when the jsKey extra is missing, and a captured image is then never sent anywhere.
     */
    private JsCall.Callback callback;

    private TextView titleName;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_front_camera);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName("人脸识别");
        setTitleBack(true, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle b = getIntent().getExtras();
            String key = (String) b.get("jsKey");
            if (key != null) {
                // The key from the intent is exchanged for the callback object kept in
                // ParameterPipe.
                callback = ((JsCall.Callback) ParameterPipe.takeParam(key));
            }
            type = (String) b.get("type");
            Log.e("jyang", "onCreate: type:" + type);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //锁定当前屏幕方向
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        takePhoto = (TextView) findViewById(R.id.takePic);
        titleName = (TextView) findViewById(R.id.title_name);

        // The collection title is used only when type is exactly "normal" and the title view
        // already has text; any other case, including a missing type, keeps the recognition title.
        if (type != null && titleName.length() > 0 && type.equals("normal")) {
            titleName.setText("人脸采集");
        } else {
            titleName.setText("人脸识别");
        }

        initView();

        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != cameraHelper) {
                    // The button is disabled right after the request, so a second tap can't start
                    // another capture; the image comes back through onReceiveFaceEvent.
                    cameraHelper.take(callback, type);
                    takePhoto.setEnabled(false);
                    takePhoto.setText("图片生成中");
                }
            }
        });
    }

    @Override
    protected void onRequestPermissionResult(int requestCode, boolean granted) {
        if (requestCode == ACTION_REQUEST_PERMISSIONS) {
            if (granted) {
                Log.e("jyang", "权限允许onRequestPermissionResult");
                initCamera();
            } else {
                Toast.makeText(this, "权限被拒绝", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void initView() {
        textureView = (RoundTextureView) findViewById(R.id.texture_preview);
        textureView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Passes the square size set in onGlobalLayout as the preview view size, so this must run
     * after that layout pass; the CameraListener methods below receive the helper's events.
     */
    void initCamera() {
        cameraHelper = new CameraHelper.Builder()
                .cameraListener(this)
                .specificCameraId(CAMERA_ID)
                .previewOn(textureView)
                .previewViewSize(new Point(textureView.getLayoutParams().width, textureView.getLayoutParams().height))
                .rotation(getWindowManager().getDefaultDisplay().getRotation())
                .build();
        cameraHelper.start();
    }

    @Override
    public void onGlobalLayout() {
        ViewGroup.LayoutParams layoutParams = textureView.getLayoutParams();
        // Makes the preview a square three quarters of the shorter side, with a radius of half
        // that to draw a circle; for example, a 720x1280 view becomes 540x540 with radius 270.
        int w = Math.min(textureView.getWidth(), textureView.getHeight()) * 3 / 4;
        layoutParams.width = w;
        layoutParams.height = w;
        textureView.setLayoutParams(layoutParams);
        textureView.setRadius(w / 2);
        textureView.turnRound();
        // Removing the listener makes this run once, because setting the layout params causes
        // another layout pass that would otherwise shrink the view again and rebuild the camera.
        textureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        Log.e("jyang", "onGlobalLayout");
        // Camera setup starts only here, after sizing, either at once or from the permission
        // result.
        if (!checkPermissions(NEEDED_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, NEEDED_PERMISSIONS, ACTION_REQUEST_PERMISSIONS);
        } else {
            initCamera();
        }
    }

    @Override
    protected void onPause() {
        //如果 cameraHelper 不为 null 则释放 camera 资源
        if (cameraHelper != null) {
            cameraHelper.stop();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guarded so that repeated onResume calls don't register twice, which EventBus rejects
        // with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Restarts the preview stopped in onPause; on the first resume the helper doesn't exist
        // yet, since it is built only after layout.
        if (null != cameraHelper) {
            cameraHelper.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Events posted while the activity is stopped are not delivered to it.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Runs on the main thread. Nothing happens when the callback or the image string is null, and
     * the activity then stays open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveFaceEvent(FaceSuccessEvent event) {
        bitmap = event.bitmap;
        if (callback != null) {
            if (bitmap != null) {
                try {
                    Log.e("jyang", "pic length:" + bitmap.length());
                    //返回参数：pic 和 fileName
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("pic", "data:image/jpeg;base64," + bitmap);
                    Log.e("jyang", "base64！完成");
                    // The file name is built from the current time in milliseconds, so each
                    // capture gets a new name.
                    jsonObject.put("fileName", System.currentTimeMillis() + ".jpg");

                    // Result code 1 with no message wraps the JSON; any exception while building
                    // or sending it is logged and the activity stays open.
                    JsCall.Result r = new JsCall.Result(1, null, jsonObject);
                    callback.sendResult(r);
                    //发送完结果后，关闭并结束本页面。
                    finish();

                } catch (Exception e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
            }
        }
    }

    @Override
    public void onPreview(byte[] nv21, Camera camera) {

    }

    @Override
    public void onCameraOpened(Camera camera, int cameraId, final int displayOrientation, boolean isMirror) {
        previewSize = camera.getParameters().getPreviewSize();
        Log.i(TAG, "onCameraOpened:  previewSize = " + previewSize.width + "x" + previewSize.height);
        //按预览尺寸比例调整预览控件高度
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread before the view's layout params are touched. The width
                // keeps its square value and only the height follows the camera's aspect ratio.
                ViewGroup.LayoutParams layoutParams = textureView.getLayoutParams();
                // At display orientation 0 or 180 the preview keeps the size's own ratio, and at
                // 90 or 270 width and height swap: for width 540 and a 640x480 preview, 0 gives
                // 540*480/640 = 405 and 90 gives 540*640/480 = 720.
                if (displayOrientation % 180 == 0) {
                    layoutParams.height = layoutParams.width * previewSize.height / previewSize.width;
                } else {
                    layoutParams.height = layoutParams.width * previewSize.width / previewSize.height;
                }
                textureView.setLayoutParams(layoutParams);
            }
        });
    }

    @Override
    public void onCameraClosed() {
        Log.i(TAG, "onCameraClosed: ");
    }

    @Override
    public void onCameraError(Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onCameraConfigurationChanged(int cameraID, int displayOrientation) {

    }

    @Override
    protected void onDestroy() {
        // Final release of the helper, which onPause only stopped.
        if (cameraHelper != null) {
            cameraHelper.release();
        }
        super.onDestroy();
    }
}
