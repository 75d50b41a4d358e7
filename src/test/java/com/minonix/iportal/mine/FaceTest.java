/*
 * Tests the face screens reached from the mine screen: deleting face data after a confirm dialog,
 * going from the agreement page to the collection page, and the front camera capture that answers
 * a web page. setUp logs in as user 1 before every test, and settings() walks from the mine screen
 * to the face settings screen. The camera tests register a front camera with ShadowCamera, read
 * private fields by reflection to feed a preview frame, and collect the JS callback's result in a
 * list. The last test denies the camera permission and checks that no camera helper is created.
 */
package com.minonix.iportal.mine;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppHost;
import com.minonix.iportal.R;
import com.minonix.iportal.mine.face.FrontCameraActivity;
import com.minonix.iportal.service.js.JsCall;
import com.minonix.iportal.service.js.ParameterPipe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Face settings, agreement, collection and the front-camera capture. */
@RunWith(RobolectricTestRunner.class)
public class FaceTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        // Every test runs as user 1, the owner of the face rows seeded below.
        AppHost.login("zhangsan", "123456");
    }

    private Activity settings() {
        Activity mine = host.launch(MineActivity.class);
        mine.findViewById(R.id.mine_face).performClick();
        // next returns the activity that the face entry started, within 2000 ms.
        Activity face = host.next(mine, 2000);
        assertTrue(face instanceof FaceSettingActivity);
        return face;
    }

    @Test
    public void faceDataIsDeletedAfterConfirming() {
        // A face row for user 1, so the delete has something to remove.
        JSONObject photo = new JSONObject();
        photo.put("userId", 1);
        photo.put("photo", "face_test.jpg");
        AppHost.server().getStore().add("facePhotos", photo);
        Activity face = settings();
        face.findViewById(R.id.face_app_de).performClick();
        // The delete click shows a confirmation first; nothing is removed until its positive
        // button is clicked.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> "人脸数据已删除".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The Store row for user 1 must be gone after the toast.
        assertNull(AppHost.server().getStore().find("facePhotos", "userId", 1));
    }

    @Test
    public void agreementLeadsToTheCollectionPage() throws Exception {
        Activity face = settings();
        face.findViewById(R.id.face_app_rl).performClick();
        Activity agree = host.next(face, 2000);
        assertTrue(agree instanceof FaceAgreeActivity);
        // the page the web view loads (a browser drops the address's trailing space)
        String url = shadowOf((WebView) agree.findViewById(R.id.html_servce)).getLastLoadedUrl().trim();
        // The \A delimiter makes the scanner return the whole stream as one token, so the page
        // text is read in full.
        String page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page, page.contains("人脸识别服务协议"));
        agree.findViewById(R.id.agree_btn).performClick();
        Activity collect = host.next(agree, 2000);
        assertTrue(collect instanceof FaceCollectionActivity);
        // The agreement screen finishes as the collection screen opens, so going back does not
        // return to it.
        assertTrue(agree.isFinishing());
        assertEquals("https://mab.school.example/_ids_mobile/faceCollect",
                shadowOf((WebView) collect.findViewById(R.id.face_collection_webview)).getLastLoadedUrl());
    }

    @Test
    public void frontCameraAnswersThePageWithThePicture() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // A front camera at index 0 with orientation 270 gives the activity a camera to open.
        ShadowCamera.addCameraInfo(0, front);
        final List<JsCall.Result> results = new ArrayList<>();
        String key = ParameterPipe.putParam((JsCall.Callback) results::add);
        // jsKey links the result to the callback; type selects the capture mode.
        Intent intent = new Intent().putExtra("jsKey", key).putExtra("type", "normal");
        FrontCameraActivity camera = host.launch(FrontCameraActivity.class,
                intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), FrontCameraActivity.class));
        assertEquals("人脸采集", ((TextView) camera.findViewById(R.id.title_name)).getText().toString());

        // cameraHelper and its camera are private fields, read by reflection to reach the shadowed
        // device.
        Object helper = ReflectionHelpers.getField(camera, "cameraHelper");
        Camera device = ReflectionHelpers.getField(helper, "camera");
        Camera.Size size = device.getParameters().getPreviewSize();
        // the camera delivers a frame
        shadowOf(device).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        camera.findViewById(R.id.takePic).performClick();
        // The button label changes at once, before the picture is built in the background.
        assertEquals("图片生成中", ((TextView) camera.findViewById(R.id.takePic)).getText().toString());
        assertTrue(AppHost.waitFor(() -> !results.isEmpty(), 10000));
        JSONObject data = (JSONObject) results.get(0).getData();
        // Code 1 with a jpeg data URL and a .jpg file name is the answer the page gets; the screen
        // then finishes.
        assertEquals(1, results.get(0).getCode());
        assertTrue(data.getString("pic").startsWith("data:image/jpeg;base64,"));
        assertTrue(data.getString("fileName").endsWith(".jpg"));
        assertTrue(camera.isFinishing());
    }

    @Test
    public void anInterruptedCameraRequestLeavesTheCameraShut() {
        // The camera permission is denied so the activity has to ask for it.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        FrontCameraActivity camera = host.launch(FrontCameraActivity.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), FrontCameraActivity.class));
        // an interrupted request comes back with no results
        camera.onRequestPermissionsResult(1, new String[0], new int[0]);
        // No grant comes back, so the denied toast shows and cameraHelper stays null, meaning no
        // camera was opened.
        assertTrue(ShadowToast.showedToast("权限被拒绝"));
        assertNull(ReflectionHelpers.getField(camera, "cameraHelper"));
    }
}
