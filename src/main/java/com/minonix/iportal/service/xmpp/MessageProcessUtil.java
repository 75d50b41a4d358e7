/*
 * Handles push messages from several push SDKs, choosing the path by the message's runtime type.
 * Notification clicks open MainActivity or MsgLinkUrlsActivity. JPush custom messages are parsed,
 * checked against the push table by message id, and then either shown as a chat notification or
 * passed to MessageExplainer. One static show-type value is shared across calls: several branches
 * set it to "1", and Intent messages copy their own "showType" into it, so the last writer wins
 * for whoever later calls getPushMessageShowType.
 */
package com.minonix.iportal.service.xmpp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import cn.jpush.android.api.CustomMessage;

import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.db.msg.PushMessage;
import com.minonix.iportal.msg.dialog.MsgLinkUrlsActivity;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.BadgeUtil;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.vivo.push.model.UPSNotificationMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageProcessUtil {
    /**
     * Process-wide value that starts as "0". It is never reset here, so it keeps the last value
     * written by processMessage or setPushMessageShowType.
     */
    private static String mPushMessageShowType = "0";

    /**
     * Types other than the four checked below fall through every branch and are ignored.
     */
    public static void processMessage(Context context, Object message) {
        if (message instanceof UPSNotificationMessage) {
            //VIVO Push
            UPSNotificationMessage vpushMessage = (UPSNotificationMessage) message;
            String showType = (String) vpushMessage.getParams().get("showType");
            // Set to "1" whatever the showType param holds; that param is only logged.
            setPushMessageShowType("1");
            if (showType != null) {
                Log.e("VPush", "onNotificationMessageClicked: VPushShowType-->" + showType);
            }
            Log.e("VPush", "onNotificationMessageClicked: skipContent-->" + vpushMessage.getSkipContent());
            // Only skip type 4 starts an activity, with the skip content parsed as the Intent's
            // data URI. Any other skip type just logs.
            if (vpushMessage.getSkipType() == 4) {
                Log.e("VPush", "onNotificationMessageClicked: 进入打开指定页面");
                Intent vpushIntent = new Intent(context, MainActivity.class);
                vpushIntent.setData(Uri.parse(vpushMessage.getSkipContent()));
                // Needed because the context may not be an Activity, and Android requires a new
                // task to start an activity from a non-Activity context.
                vpushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                vpushIntent.toUri(Intent.URI_INTENT_SCHEME);
                context.startActivity(vpushIntent);
            }
        } else if (message instanceof MiPushMessage) {
            //小米点击消息通知跳转事件
            MiPushMessage miPushMessage = (MiPushMessage) message;
            Log.e("MiPush", "onNotificationMessageClicked is called. " + miPushMessage.toString());
            SeuLogUtil.error("MiPush", "miPush.click.message:" + miPushMessage.toString());
            Intent intent = null;
            Map<String, String> map = miPushMessage.getExtra();
            String url = "";
            // A non-empty "im_linkUrl" extra sends the click to MsgLinkUrlsActivity. A missing or
            // empty one falls back to MainActivity, and only that fallback sets the show type to
            // "1".
            if (map.containsKey("im_linkUrl")) {
                url = map.get("im_linkUrl");
            }
            if (url != null && url.length() > 0) {
                intent = new Intent(context, MsgLinkUrlsActivity.class);
                intent.putExtra("linkUrls", url);
            } else {
                intent = new Intent(context, MainActivity.class);
                setPushMessageShowType("1");
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (message instanceof CustomMessage) {
            //JPush消息
            Log.e("jyang", "processMessage: 接收到极光消息推送");
            processJPushMessage(context, (CustomMessage) message);
        } else if (message instanceof Intent) {
            //OPush/HMS
            String showType = ((Intent) message).getStringExtra("showType");
            Log.e("OPush/HMS", "processMessage: showtype：" + showType);
            if (showType != null) {
                setPushMessageShowType(showType);
            }
        }

    }

    public static void setPushMessageShowType(String showType) {
        mPushMessageShowType = showType;
    }

    public static String getPushMessageShowType() {
        return mPushMessageShowType;
    }


    /**
     * An exception while reading the extras JSON ends the method before anything is stored or
     * shown. A database error only skips the duplicate check.
     */
    private static void processJPushMessage(Context context, CustomMessage message) {

        String messageStr = message.message;
        String extrasStr = message.extra;
        // Keeps the raw text as content unless xmpptype is 0, in which case the whole message is
        // rebuilt from messageStr as JSON.
        Message msg = new Message();
        msg.setContent(messageStr);
        String key = "linkUrls";
        String extras = "";
        String linkUrls = "";
        try {
            JSONObject extrasJsonObject = new JSONObject(extrasStr);

            // getInt throws when "xmpptype" is missing or not a number, which lands in the outer
            // catch and returns.
            if (extrasJsonObject.getInt("xmpptype") == 0) {
                msg = Message.fromJson(messageStr);
            }

            if (extrasJsonObject.has("extras")) {
                // Extras and the link URL are read only when Urls.TargetType is not 330. "extras"
                // must hold a JSON object string, or the outer catch ends processing.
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
        // Drops the message if a PushMessage row with this id already exists; otherwise records
        // the id with the current time. A SQLException is only printed, so processing continues
        // without that record.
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
        if (msg.getXmppType() == 0) { //聊天消息 通知
            // For example, fromName "Li", content type 0 and content "hi" give "Li:hi". Other
            // content types use a fixed prompt in place of the content.
            String tickerText = msg.getContentType() == 0 ? msg.getContent() : "您有新消息";
            String text = MessageFormat.format("{0}:{1}", msg.getFromName(), tickerText);
            text = SeuLogUtil.isLogDebug(context) ? text + "-来自push" : text;
            boolean isMute = false;//mute = false 响铃震动

            try {
                // Only an "im_mute" attribute equal to 1 mutes the alert; absent or any other
                // value keeps sound and vibration.
                if (msg.getAttributes().has("im_mute") && msg.getAttributes().getInt("im_mute") == 1) {
                    isMute = true;
                }
                // The "content" attribute is itself a JSON string, e.g. {"badgeValue":"3"}, which
                // sets the badge to 3. A malformed string or non-numeric value only skips the
                // badge.
                if (Urls.AppBadge == 1 && SeuMobileUtil.getCurrentUser() != null) {
                    if (msg.getAttributes().has("content")) {
                        String barge = msg.getAttributes().getString("content");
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
            if (linkUrls.equals("") || linkUrls == null || linkUrls.length() == 0) {
                setPushMessageShowType("1");
            }
            // The same text serves as both the ticker and the body, under a fixed title.
            MNotification.getInstance().notice(context, text, "消息提醒", text, isMute, linkUrls);
            if (Urls.TargetType != 330) {
                // Copied into a final local so the lambda can capture it. Feedback runs on the
                // main thread with the raw extras string.
                String finalExtras = extras;
                AsyncUtil.runOnMainThread(() -> {
                    ChatOperationUtil.pushFeedback(finalExtras);
                });
            }
        } else {
            // Every non-chat xmpptype goes to MessageExplainer; no notification or feedback is
            // sent here.
            MessageExplainer.getInstance().explainMessage(msg, context);
        }
    }
}
