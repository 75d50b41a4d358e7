/*
 * Receives JPush broadcasts and dispatches on the intent action. A registration id is rebroadcast
 * inside the app, and custom messages are processed on a background executor by PushInvoke.
 * Received and opened notifications are only logged. PushInvoke follows the same parse,
 * duplicate-check and notify steps as MessageProcessUtil.processJPushMessage. It also requires a
 * current user and signals RECEIVE_NEW_MSG after a chat notice. Every message that survives
 * parsing and the duplicate check is then broadcast as JSON under
 * EventListenerCall.FLAG_RECEIVER_PUSH.
 */
package com.minonix.iportal.service.xmpp;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.db.msg.PushMessage;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.js.EventListenerCall;
import com.minonix.iportal.util.BadgeUtil;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends BroadcastReceiver {

    private static final String TAG = "MessageReceiver";
    private NotificationManager nm;
    /**
     * Tasks submitted to this instance run one at a time, in order. Two copies of the same message
     * therefore do not overlap between the id lookup and the insert.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    static {
        Log.e(TAG, MessageReceiver.class.getName()
                + ".class loaded");
    }

    /**
     * Action name built from the class name, sent once a chat message has been notified.
     */
    public static final String RECEIVE_NEW_MSG = MessageReceiver.class
            .getName() + "_receive_new_msg";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Looked up once per receiver instance and reused on later broadcasts.
        if (nm == null) {
            nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Set before any action is checked, so every branch below runs with these preference
        // flags.
        PreferenceUtil.isDefault = false;
        PreferenceUtil.setMainProccess(true);
        Bundle bundle = intent.getExtras();

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            // Reads the extras Bundle with no null check, as the other branches do.
            String jpushId = bundle
                    .getString(JPushInterface.EXTRA_REGISTRATION_ID);
            // setPackage keeps the broadcast inside this app's own package.
            Intent jpushIntent = new Intent("com.minonix.iportal.util.SeuMobileUtil_jpushId");
            jpushIntent.setPackage(context.getPackageName());
            jpushIntent.putExtra("jpushId", jpushId);
            context.sendBroadcast(jpushIntent);

        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED
                .equals(intent.getAction())) {
            Log.e(TAG, "接收到推送下来的自定义消息");
            // JSON parsing and database access happen on the executor rather than inside
            // onReceive.
            executor.execute(new PushInvoke(context, intent));
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
                .getAction())) {
            Log.e(TAG, "接收到推送下来的通知");
            receivingNotification(bundle);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
                .getAction())) {
            Log.e(TAG, "用户点击打开了通知");
            openNotification(bundle);
        } else {
            Log.e(TAG, "Unhandled intent - " + intent.getAction());
        }
    }

    /**
     * Opening a notification performs no navigation here; the extras are only printed.
     */
    private void openNotification(Bundle bundle) {
        System.out.println(bundle.getString(JPushInterface.EXTRA_EXTRA));
    }

    // 接收通知
    private void receivingNotification(Bundle bundle) {
        Log.e(TAG, " title : "
                + bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE));
        Log.e(TAG, "message : " + bundle.getString(JPushInterface.EXTRA_ALERT));
        Log.e(TAG, "extras : " + bundle.getString(JPushInterface.EXTRA_EXTRA));
    }

    /**
     * Inner class, so it keeps a reference to the receiver. It holds the context and intent until
     * run completes.
     */
    class PushInvoke implements Runnable {
        private Context context;
        private Intent intent;

        public PushInvoke(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        @Override
        public void run() {
            Log.e("yang", "yang push jpushnotice Start");
            Bundle bundle = intent.getExtras();
            SeuLogUtil.debug("pushMsg", bundle.toString());
            // With no signed-in user the message is dropped before any duplicate record is
            // written, so a later delivery is not treated as a duplicate.
            if (SeuMobileUtil.getCurrentUser() == null) {
                return;
            }
            String messageStr = bundle.getString(JPushInterface.EXTRA_MESSAGE);
            String extrasStr = bundle.getString(JPushInterface.EXTRA_EXTRA);
            Message msg = new Message();
            msg.setContent(messageStr);
            String key = "linkUrls";
            String extras = "";
            String linkUrls = "";
            try {
                // The extras must carry an integer "xmpptype"; any parse error logs and stops the
                // task, so no broadcast is sent.
                JSONObject extrasJsonObject = new JSONObject(extrasStr);

                if (extrasJsonObject.getInt("xmpptype") == 0) {
                    msg = Message.fromJson(messageStr);
                }

                if (extrasJsonObject.has("extras")) {
                    // When Urls.TargetType is 330, extras and link stay empty and no feedback is
                    // sent.
                    if (Urls.TargetType != 330) {
                        try {
                            extras = extrasJsonObject.getString("extras");
                        } catch (Exception e) {
                            SeuLogUtil.error(e);
                            SeuLogUtil.error(key, "extra ee");
                        }
                        JSONObject extrasE = new JSONObject(extrasJsonObject.getString("extras"));
                        if (extrasE.has("im_linkUrl")) {
                            linkUrls = extrasE.getString("im_linkUrl");
                        }
                    }
                }
                msg.setXmppType(extrasJsonObject.getInt("xmpptype"));

            } catch (Exception e) {
                SeuLogUtil.error(e);
                return;
            }
            // The message id is the duplicate key: an existing row ends the task, before the final
            // broadcast. A database error lets the message through unrecorded.
            if (Urls.TargetType != 330) {
                try {
                    PushMessage existedPushMessage = DBHelper.getInstance(context).getPushDao().queryForId(msg.getId());
                    if (existedPushMessage != null) {
                        return;
                    } else {
                        PushMessage pushMsg = new PushMessage();
                        pushMsg.setId(msg.getId());
                        pushMsg.setTimeStamp(System.currentTimeMillis());
                        DBHelper.getInstance(context).getPushDao().createOrUpdate(pushMsg);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            msg.setPushed(true);
            if (msg.getXmppType() == 0) {//聊天消息 通知
                String tickerText = msg.getContentType() == 0 ? msg.getContent() : "您有新消息";
                String text = MessageFormat
                        .format("{0}:{1}", msg.getFromName(), tickerText);
                text = SeuLogUtil.isLogDebug(context) ? text + "-来自push" : text;
                boolean isMute = false;//mute = false 响铃震动


                try {
                    // Mute only when "im_mute" equals 1.
                    if (msg.getAttributes().has("im_mute") && msg.getAttributes().getInt("im_mute") == 1) {
                        isMute = true;
                    }
                    // The badge count comes from the nested JSON in the "content" attribute;
                    // failures leave the badge unchanged.
                    if (Urls.AppBadge == 1 && SeuMobileUtil.getCurrentUser() != null) {
                        if (msg.getAttributes().has("content")) {
                            String barge = msg.getAttributes().getString("content");
                            Log.e(TAG, "yang badge:" + barge);
                            if (barge != null && barge.length() > 0) {
                                JSONObject jsonObject = null;
                                try {
                                    jsonObject = new JSONObject(barge);
                                    if (jsonObject.has("badgeValue")) {
                                        String badge = jsonObject.getString("badgeValue");
                                        BadgeUtil.setBadge(context, Integer.parseInt(badge));
                                    }
                                } catch (JSONException | NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
                MNotification.getInstance().notice(context, text, "消息提醒", text, isMute, linkUrls);
                Log.e("yang", "yang push jpushnotice end");
                // Sent only for chat messages, after the notification has been posted.
                context.sendBroadcast(new Intent(RECEIVE_NEW_MSG).setPackage(context.getPackageName()));
                if (Urls.TargetType != 330) {
                    String finalExtras = extras;
                    // Feedback is posted to the main thread, while the rest of this task stays on
                    // the executor thread.
                    AsyncUtil.runOnMainThread(() -> {
                        ChatOperationUtil.pushFeedback(finalExtras);
                    });
                }
            } else {
                Log.e("yang", "yang push get");
                // Non-chat messages are handed to MessageExplainer with no notification; they
                // still reach the broadcast below.
                MessageExplainer.getInstance().explainMessage(msg, context);
            }

            // Reached by both chat and non-chat messages. The fastjson serialization of msg
            // travels as the "data" extra, limited to this package.
            Intent myintent = new Intent(EventListenerCall.FLAG_RECEIVER_PUSH);
            myintent.setPackage(context.getPackageName());
            myintent.putExtra("data",
                    JSON.toJSONString(msg));
            context.sendBroadcast(myintent);
        }

    }


}
