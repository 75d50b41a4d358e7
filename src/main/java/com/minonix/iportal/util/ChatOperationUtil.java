package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.event.HttpQueryConvsEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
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
        if (userId == 0) {
            return 0;
        }
        long count = 0;
        try {
            Dao<Conversation, Long> dao = DBHelper.getInstance(context).getConversationDao();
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
        final Context app = context.getApplicationContext();
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.QUERY_SESSION_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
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
            conv.setIsGroup(row.optString("isGroup", "0"));
            conv.setIsGroupBox(row.optString("isGroupBox", "0"));
            conv.setUnReadCount(row.optInt("unReadCount"));
            JSONObject last = row.optJSONObject("lastMessage");
            if (last != null) {
                try {
                    Chat chat = MessageSaveUtil.toChat(Message.fromJson(last.toString()), myId);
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
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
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
}
