/*
 * Works on the current user's conversations and chats, mostly over the conversation, chat and
 * group tables reached through DBHelper. httpQueryCons replaces a user's stored conversations with
 * the server's list and posts an event either way; updateThisConversation keeps one row current
 * after a send. The chat screens use the helpers that label content, build tips, pick the chat
 * screen by whether a target is a stored group, and open an app for a box message. The resource-id
 * getters and setters reach into the content object that matches the chat's type.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.ChatPhoto;
import com.minonix.iportal.db.msg.content.ChatSound;
import com.minonix.iportal.db.msg.content.ChatVideo;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.event.HttpQueryConvsEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.apache.commons.lang.math.RandomUtils;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Operations on the user's conversations and chats.
 */
public class ChatOperationUtil {

    /** Unread messages over all conversations of the current user, as stored on the device. */
    public static long localQueryConvCount(Context context) {
        long userId = SeuMobileUtil.getCurrentUserId();
        // A current user id of 0 returns 0 without touching the database.
        if (userId == 0) {
            return 0;
        }
        long count = 0;
        try {
            Dao<Conversation, Long> dao = DBHelper.getInstance(context).getConversationDao();
            // Rows key the user as "u:" plus the id, the form saveConversations writes, and each
            // row's unread count is summed; a query error is logged and the sum so far is
            // returned.
            for (Conversation conversation : dao.queryForEq("userId", "u:" + userId)) {
                count += conversation.getUnReadCount();
            }
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
        return count;
    }

    /**
     * Fetches the user's conversations from the server into the conversation table (they replace
     * the stored ones), then posts HttpQueryConvsEvent; without an answer the stored ones stay and
     * the event is posted all the same.
     */
    public static void httpQueryCons(Context context, final String userId) {
        // The callback runs after this method returns, so it keeps the application context rather
        // than the one passed in, which may be an activity.
        final Context app = context.getApplicationContext();
        RequestParams params = new RequestParams();
        // The bare id is sent to the server, while rows are saved under "u:" plus it.
        params.put("userId", userId);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.QUERY_SESSION_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Only result "1" replaces the stored list; any other answer is logged with its
                // reason. The event is posted on every path, failure included, so listeners should
                // reread the table rather than assume it changed.
                if (response != null && "1".equals(response.optString("result"))) {
                    saveConversations(app, "u:" + userId, response.optJSONArray("data"));
                } else if (response != null) {
                    SeuLogUtil.error("ChatOperationUtil", Urls.QUERY_SESSION_URL + " " + response.optString("reason"));
                }
                EventBus.getDefault().post(new HttpQueryConvsEvent());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                EventBus.getDefault().post(new HttpQueryConvsEvent());
            }
        });
    }

    /**
     * Builds the rows before touching the table, so a parse error in a last message only leaves
     * that row without content and message time, and the row is still saved.
     */
    private static void saveConversations(Context context, final String myId, JSONArray data) {
        if (data == null) {
            return;
        }
        final List<Conversation> list = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject row = data.optJSONObject(i);
            Conversation conv = new Conversation();
            conv.setUserId(myId);
            conv.setTargetId(row.optString("targetId"));
            conv.setTargetName(row.optString("targetName"));
            conv.setTimeStamp(row.optLong("timeStamp"));
            // isGroup and isGroupBox default to "0" when the server leaves them out.
            conv.setIsGroup(row.optString("isGroup", "0"));
            conv.setIsGroupBox(row.optString("isGroupBox", "0"));
            conv.setUnReadCount(row.optInt("unReadCount"));
            JSONObject last = row.optJSONObject("lastMessage");
            if (last != null) {
                try {
                    Chat chat = MessageSaveUtil.toChat(Message.fromJson(last.toString()), myId);
                    // The last message goes through Message.fromJson and MessageSaveUtil.toChat,
                    // so the row shows the same label a stored chat of that type would.
                    conv.setMsgContent(getContentFromChat(context, chat));
                    conv.setMsgTimeStamp(chat.getTimeStamp());
                } catch (Exception e) {
                    SeuLogUtil.error(e);
                }
            }
            list.add(conv);
        }
        try {
            final Dao<Conversation, Long> dao = DBHelper.getInstance(context).getConversationDao();
            // The delete and the inserts run inside one callBatchTasks call; any exception from it
            // is caught and logged, not rethrown.
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Only this user's rows are deleted, so conversations of other users on the
                    // device remain.
                    dao.executeRaw("delete from t_m_conversation where userId=?", myId);
                    for (Conversation conv : list) {
                        dao.create(conv);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            SeuLogUtil.error(e);
        }
    }

    /** Tells the server that a pushed message arrived (extras as the push carried them). */
    public static void pushFeedback(String extras) {
        RequestParams params = new RequestParams();
        params.put("extras", extras);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.PUSH_FEEDBACK_URL, params, new SudyJsonHttpResponseHandler());
    }

    /** What a conversation row shows of a chat: its text, or the kind of its content. */
    public static String getContentFromChat(Context context, Chat chat) {
        // Type 0 returns the stored text itself; every other type gives a fixed bracketed label,
        // with 1 and 10, and 4 and 11, sharing one label, and unknown types getting the generic
        // one. The resource-id helpers below use the same type grouping.
        switch (chat.getContentType()) {
            case 0:
                return chat.getContent();
            case 1:
            case 10:
                return "[图片]";
            case 4:
            case 11:
                return "[语音]";
            case 12:
                return "[文件]";
            case 13:
                return "[位置]";
            case 14:
                return "[链接]";
            case 15:
                return "[视频]";
            case 16:
                return "[图文]";
            default:
                return "[消息]";
        }
    }

    // ---- the chat screens

    /** Whether the chat's conversation is muted (the server marks such messages im_mute 1). */
    public static boolean checkTroubleFree(Chat chat) {
        // Only the exact attribute "1" counts as muted; an absent or other value does not.
        return "1".equals(chat.getImAttrbutes("im_mute"));
    }

    /** The tip a chat screen shows for a message of another conversation: "<sender>：<content>". */
    public static CharSequence getOtherMsgTip(Activity activity, Chat chat) {
        String speaker = chat.getImSpeakerName();
        // The speaker, when non-empty, follows the chatter name: chatter X and speaker Y with text
        // hi give "X Y：hi"; with no speaker it is "X：hi".
        String name = speaker.length() > 0 ? chat.getChatterName() + " " + speaker : chat.getChatterName();
        return (name == null ? "" : name) + "：" + getContentFromChat(activity, chat);
    }

    /** Opens the chat of the chat's conversation: a group's, else the one-to-one (or box) chat. */
    public static void startDialog(Activity activity, Chat chat) {
        String target = chat.getChatterId();
        // The target decides the screen: the group screen only when isCluster finds a stored
        // group; all others, message boxes included, open the person screen.
        boolean group = isCluster(activity, target);
        Intent intent = new Intent(activity, group ? DialogClusterActivity.class : DialogPersonActivity.class);
        intent.putExtra("userId", chat.getMyId());
        intent.putExtra("targetId", target);
        intent.putExtra("targetName", chat.getChatterName());
        activity.startActivity(intent);
    }

    /** Whether the address is a stored group's ("b:<boxId>"), not an app's message box. */
    private static boolean isCluster(Context context, String target) {
        // Only "b:" addresses can be groups; the address path is matched against the group table's
        // boxId, and a failed query counts as not a group.
        if (!target.startsWith("b:")) {
            return false;
        }
        try {
            return DBHelper.getInstance(context).getClusterDao().queryBuilder().where()
                    .eq("boxId", new Address(target).getPath()).countOf() > 0;
        } catch (SQLException e) {
            SeuLogUtil.error(e);
            return false;
        }
    }

    /**
     * An app's message without a link, from its message box: opens the app the box names (its
     * package, APP_PACKAGE_NAME_<boxId>, kept when the chat read the box).
     */
    public static void openAppMsg(SudyActivity activity, Chat chat) {
        // The box id is the path of the chatter address and keys the stored package setting.
        String boxId = new Address(chat.getChatterId()).getPath();
        String pkg = PreferenceUtil.getInstance(activity).queryPersistSysString("APP_PACKAGE_NAME_" + boxId);
        Intent intent = pkg == null || pkg.length() == 0 ? null : activity.getPackageManager().getLaunchIntentForPackage(pkg);
        // An empty setting or a package with no launch intent shows a toast and opens nothing.
        if (intent == null) {
            ToastUtil.show("未安装该应用");
            return;
        }
        activity.startActivity(intent);
    }

    /** The conversation row of a sent chat shows it as the newest message. */
    public static void updateThisConversation(Context context, Chat chat) {
        try {
            Dao<Conversation, Long> dao = DBHelper.getInstance(context).getConversationDao();
            // Matches the row on both the user and the target address; if none is found a new row
            // is made, marked as a group when isCluster says so.
            Conversation conv = dao.queryBuilder().where().eq("userId", chat.getMyId()).and()
                    .eq("targetId", chat.getChatterId()).queryForFirst();
            if (conv == null) {
                conv = new Conversation();
                conv.setUserId(chat.getMyId());
                conv.setTargetId(chat.getChatterId());
                conv.setIsGroup(isCluster(context, chat.getChatterId()) ? "1" : "0");
            }
            // An empty chatter name keeps the stored target name rather than blanking it.
            if (chat.getChatterName() != null && chat.getChatterName().length() > 0) {
                conv.setTargetName(chat.getChatterName());
            }
            conv.setTimeStamp(chat.getTimeStamp());
            conv.setMsgContent(getContentFromChat(context, chat));
            conv.setMsgTimeStamp(chat.getTimeStamp());
            // createOrUpdate inserts a new row or updates the found one by its id.
            dao.createOrUpdate(conv);
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
    }

    /**
     * A copy of a message to forward: a new chat of the current user with the content and type,
     * kept until it is sent (the picker deletes it when left); the picked chat gives the target.
     */
    public static Chat refChat(Context context, String content, int type) {
        Chat chat = new Chat();
        // The id is a random long as a string and may be negative.
        chat.setId(String.valueOf(RandomUtils.nextLong()));
        chat.setMyId(new Address("u", String.valueOf(SeuMobileUtil.getCurrentUserId())).toString());
        chat.setContent(content);
        chat.setContentType(type);
        chat.setInOut(1);
        chat.setMessageType(1);
        chat.setVersion("1");
        chat.setPreMessageId("");
        chat.setTimeStamp(System.currentTimeMillis());
        chat.setImReadtype("0");
        chat.setImLinkUrl("");
        try {
            // A storage error is only logged; the unstored chat is still returned to the caller.
            DBHelper.getInstance(context).getChatDao().createOrUpdate(chat);
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
        return chat;
    }

    /** The server id of the chat's file (picture, voice, document, video); "" when none. */
    public static String getResId(Chat chat) {
        // Each case reads the inner file object of its content type, null-checked at both levels;
        // types without a file, and any missing object, give "" rather than null.
        String resId = null;
        switch (chat.getContentType()) {
            case 1:
            case 10:
                ChatPhoto photo = chat.getChatPhoto();
                resId = photo == null || photo.getPic() == null ? null : photo.getPic().getResId();
                break;
            case 4:
            case 11:
                ChatSound sound = chat.getChatSound();
                resId = sound == null || sound.getAudio() == null ? null : sound.getAudio().getResId();
                break;
            case 12:
                ChatDocument doc = chat.getChatDocument();
                resId = doc == null || doc.getFile() == null ? null : doc.getFile().getResId();
                break;
            case 15:
                ChatVideo video = chat.getChatVideo();
                resId = video == null || video.getVideo() == null ? null : video.getVideo().getResId();
                break;
            default:
                break;
        }
        return resId == null ? "" : resId;
    }

    /** The server id of the chat's thumbnail (picture, video), or null. */
    public static String getThumbResId(Chat chat) {
        // Unlike getResId, a missing thumbnail or any other type yields null, so callers must
        // check for null.
        if (chat.getContentType() == 1 || chat.getContentType() == 10) {
            ChatPhoto photo = chat.getChatPhoto();
            return photo == null || photo.getThumb() == null ? null : photo.getThumb().getResId();
        } else if (chat.getContentType() == 15) {
            ChatVideo video = chat.getChatVideo();
            return video == null || video.getThumb() == null ? null : video.getThumb().getResId();
        }
        return null;
    }

    /** Sets the server id of the chat's file into its content. */
    public static void setResId(Chat chat, String resId) {
        // Only the photo case creates a missing inner object; for voice, document and video a
        // missing inner object means the id is not stored, and a missing content object stores
        // nothing for any type.
        switch (chat.getContentType()) {
            case 1:
            case 10:
                ChatPhoto photo = chat.getChatPhoto();
                if (photo != null) {
                    if (photo.getPic() == null) {
                        photo.setPic(new ChatPic());
                    }
                    photo.getPic().setResId(resId);
                }
                break;
            case 4:
            case 11:
                ChatSound sound = chat.getChatSound();
                if (sound != null && sound.getAudio() != null) {
                    sound.getAudio().setResId(resId);
                }
                break;
            case 12:
                ChatDocument doc = chat.getChatDocument();
                if (doc != null && doc.getFile() != null) {
                    doc.getFile().setResId(resId);
                }
                break;
            case 15:
                ChatVideo video = chat.getChatVideo();
                if (video != null && video.getVideo() != null) {
                    video.getVideo().setResId(resId);
                }
                break;
            default:
                break;
        }
    }

    /** Sets the server id of the chat's thumbnail (picture, video) into its content. */
    public static void setThumbResId(Chat chat, String thumbResId) {
        // Both cases create a missing thumbnail object before setting the id; other types are
        // ignored.
        if (chat.getContentType() == 1 || chat.getContentType() == 10) {
            ChatPhoto photo = chat.getChatPhoto();
            if (photo != null) {
                if (photo.getThumb() == null) {
                    photo.setThumb(new ChatThumb());
                }
                photo.getThumb().setResId(thumbResId);
            }
        } else if (chat.getContentType() == 15) {
            ChatVideo video = chat.getChatVideo();
            if (video != null) {
                if (video.getThumb() == null) {
                    video.setThumb(new ChatThumb());
                }
                video.getThumb().setResId(thumbResId);
            }
        }
    }
}
