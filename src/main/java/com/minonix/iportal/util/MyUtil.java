/*
 * Gathers every file in the crash folder into one "remark" parameter and posts it to the portal,
 * with the outcome reaching the settings screen through SubmitCallback. The files are deleted only
 * after a reply whose result is "1", so a failed or refused upload leaves them for the next try.
 * The callback's third argument tells whether logs remain.
 */
package com.minonix.iportal.util;

import android.app.Activity;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import java.io.File;

/**
 * Work the settings screen asks for: sending the crash logs.
 */
public class MyUtil {

    /** message: what to tell the user; result: whether logs are still waiting (Boolean). */
    public interface SubmitCallback {
        void onResult(boolean success, String message, Object result);
    }

    private static MyUtil instance;

    public static synchronized MyUtil getInstance() {
        if (instance == null) {
            instance = new MyUtil();
        }
        return instance;
    }

    /** Sends the crash logs in one request; they are deleted once the portal has them. */
    public void submitErrorLog(Activity activity, final SubmitCallback callback) {
        // listFiles gives null when the folder is missing or unreadable, which is treated like an
        // empty folder.
        final File[] files = new File(FileUtil.PERSONAL_PATH + "/crash/").listFiles();
        if (files == null || files.length == 0) {
            callback.onResult(false, "暂无日志可以提交", false);
            return;
        }
        StringBuilder remark = new StringBuilder();
        for (File file : files) {
            // File contents are joined with no separator, in the order listFiles returns them.
            remark.append(FileUtil.read(file));
        }
        RequestParams params = new RequestParams();
        params.put("remark", remark.toString());
        SeuHttpClient.getClient().post(Urls.SaveErrorLog_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // optString turns a numeric 1 into "1", so a number or a string in result both
                // count as success.
                if (response != null && "1".equals(response.optString("result"))) {
                    for (File file : files) {
                        file.delete();
                    }
                    // The third value is taken after the deletions, from
                    // SeuLogUtil.checkHasErrorLog.
                    callback.onResult(true, "日志提交成功", SeuLogUtil.checkHasErrorLog());
                } else {
                    // A refusal shows the server's reason when it sends one; the files stay, so
                    // logs are reported as still waiting.
                    callback.onResult(false, response == null ? "日志提交失败" : response.optString("reason", "日志提交失败"), true);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // An HTTP or network error also keeps the files and reports logs as waiting.
                callback.onResult(false, "日志提交失败，请检查网络", true);
            }
        });
    }
}
