/*
 * Tests sending feedback from the mine screen with a picture chosen through the system picker. The
 * test clicks the add tile, answers the captured pick intent with a cache file, types unique
 * content, and submits. It accepts a confirmation dialog if one appears. It then finds the Store
 * row by that content to check that the upload included a file.
 */
package com.minonix.iportal.mine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppHost;
import com.minonix.iportal.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feedback with pictures from the picker. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        // Every test runs as a logged-in user, so the feedback can be sent.
        AppHost.login("zhangsan", "123456");
    }

    private Activity open() {
        Activity mine = host.launch(MineActivity.class);
        mine.findViewById(R.id.mine_feedback).performClick();
        Activity feedback = host.next(mine, 2000);
        assertTrue(feedback instanceof UserFeedBackActivity);
        return feedback;
    }

    private static JSONObject stored(String content) {
        // Finds the feedback row by its content text, which the test makes unique.
        return AppHost.server().getStore().find("feedbacks", "content", content);
    }

    @Test
    public void feedbackGoesUpWithAPickedPicture() throws IOException {
        Activity feedback = open();
        RecyclerView pictures = feedback.findViewById(R.id.feedback_add_photo);
        // At first the list holds a single child, the one the add click targets.
        assertTrue(AppHost.waitFor(() -> pictures.getChildCount() == 1, 2000));
        pictures.getChildAt(0).findViewById(R.id.item_icon_app_feedback_add_pic).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(feedback).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picker must be asked for images only.
        assertEquals("image/*", pick.intent.getType());

        // the system picker hands back a picture
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        // The picked picture is a 2048-byte file of zeros written to the cache dir.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[2048]);
        }
        shadowOf(feedback).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Receiving the picture grows the list to two children.
        assertTrue(AppHost.waitFor(() -> pictures.getChildCount() == 2, 2000));

        // nanoTime keeps the content unique, so rows left by earlier runs in the Store cannot
        // match.
        String content = "图片上传测试 " + System.nanoTime();
        ((EditText) feedback.findViewById(R.id.feedback_my)).setText(content);
        feedback.findViewById(R.id.submit_feed_back).performClick();
        AlertDialog mobileData = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog held by mobileData may come up before sending; it is accepted only if it is
        // showing, otherwise the send goes ahead without it.
        if (mobileData != null && mobileData.isShowing()) {
            mobileData.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        assertTrue(AppHost.waitFor(() -> "感谢您的反馈".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Success shows the thanks toast and finishes the screen.
        assertTrue(feedback.isFinishing());
        JSONObject row = stored(content);
        assertNotNull(row);
        assertEquals("feedback.zip", row.getString("fileName"));
        // The row records the upload as feedback.zip with a size above zero.
        assertTrue(row.getIntValue("fileSize") > 0);
    }
}
