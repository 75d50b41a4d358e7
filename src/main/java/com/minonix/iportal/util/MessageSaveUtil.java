/*
 * Stores incoming chat messages locally and tracks which conversation is on screen.
 * saveReceivedMessage turns a Message into a Chat row through toChat. It then finds or creates the
 * Conversation for the same user and chatter, updates the last message and unread count, and
 * returns an event carrying both. The on-screen pair is shared static state, guarded by the same
 * class lock as the save, so unread counting sees a consistent pair. updateCurrentConversation
 * clears the unread count locally, then reports it to the server.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.event.ReceiveChatMsgEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;

/**
 * Saves chat messages into the chat and conversation tables, and knows which conversation is on
 * screen: a message for that one is read at once, others count as unread.
 */
public class MessageSaveUtil {

    /**
     * Both start empty; an empty target means no conversation is on screen.
     */
    private static String currentUserId = "";
    private static String currentTargetId = "";

    /** The conversation shown now ("", "" when none). */
    public static synchronized void setCurrentConversation(String userId, String targetId) {
        currentUserId = userId == null ? "" : userId;
        currentTargetId = targetId == null ? "" : targetId;
    }

    public static synchronized boolean isCurrentConversation(String userId, String targetId) {
        // An empty target never matches, so after setCurrentConversation(null, null) every
        // incoming message counts as unread.
        return currentTargetId.length() > 0 && currentUserId.equals(userId) && currentTargetId.equals(targetId);
    }

    /** A message as the chat row of the user myId ("u:<me>") keeps it. */
    public static Chat toChat(Message message, String myId) {
        Chat chat = new Chat();
        // Addresses starting with "b:" are groups; for a group message the chatter is always the
        // group, whoever spoke.
        boolean group = message.getTo().startsWith("b:");
        boolean sent = message.getFrom().equals(myId);
        chat.setId(message.getId());
        chat.setMyId(myId);
        // The chatter is the other side: for a message from u:1 to u:2, myId u:1 gives u:2 and
        // myId u:2 gives u:1.
        chat.setChatterId(group ? message.getTo() : sent ? message.getTo() : message.getFrom());
        chat.setChatterName(group || sent ? message.getToName() : message.getFromName());
        chat.setContentType(message.getContentType());
        chat.setContent(message.getContent());
        chat.setMessageType(message.getMessageType());
        chat.setBusinessType(message.getBusinessType());
        chat.setBusinessTypeName(message.getBusinessTypeName());
        // 1 marks a message this user sent, 0 one received; only 0 can raise the unread count in
        // saveReceivedMessage.
        chat.setInOut(sent ? 1 : 0);
        chat.setDeliverStatus(2);
        chat.setPreMessageId("");
        chat.setUploadState(1);
        chat.setTimeStamp(message.getTimeStamp());
        chat.setVersion(String.valueOf(message.getContentVersion()));
        JSONObject attributes = message.getAttributes();
        if (group) {
            // the speaker of a group message
            try {
                // Works on a copy, so the Message's own attributes object is unchanged; a JSON
                // error is logged and the row is still built without the speaker keys.
                attributes = new JSONObject(attributes.toString());
                attributes.put("im_speakerId", message.getFrom());
                attributes.put("im_speakerName", message.getFromName());
            } catch (JSONException e) {
                SeuLogUtil.error(e);
            }
        }
        chat.setAttributes(attributes.toString());
        chat.setDeal(sent);
        return chat;
    }

    /**
     * Saves a message that came to the current user: its chat row and its conversation (newest
     * time, last content, one more unread unless it is on screen). Null when it was saved before.
     */
    public static synchronized ReceiveChatMsgEvent saveReceivedMessage(Context context, Message message) {
        // The "u:" prefix puts the current user's id in the same form as message addresses, so
        // sent messages and conversation rows match it.
        String myId = "u:" + SeuMobileUtil.getCurrentUserId();
        try {
            DBHelper helper = DBHelper.getInstance(context);
            Dao<Chat, String> chatDao = helper.getChatDao();
            // A message with no id, or whose id already has a row, is skipped, so a message
            // delivered twice is stored and counted once.
            if (message.getId() == null || message.getId().length() == 0 || chatDao.idExists(message.getId())) {
                return null;
            }
            Chat chat = toChat(message, myId);
            chatDao.create(chat);

            Dao<Conversation, Long> convDao = helper.getConversationDao();
            // Looks up the first conversation for this user and chatter; if none exists, a new one
            // is built below.
            Conversation conv = convDao.queryBuilder().where().eq("userId", myId).and()
                    .eq("targetId", chat.getChatterId()).queryForFirst();
            if (conv == null) {
                conv = new Conversation();
                conv.setUserId(myId);
                conv.setTargetId(chat.getChatterId());
            }
            // Name, group flag, times and last content are rewritten on every message, so the
            // conversation always shows the newest one.
            conv.setTargetName(chat.getChatterName());
            // a group's message is sent to the group; an app's message box sends to the user
            conv.setIsGroup(message.getTo().startsWith("b:") ? "1" : "0");
            conv.setTimeStamp(chat.getTimeStamp());
            conv.setMsgContent(ChatOperationUtil.getContentFromChat(context, chat));
            conv.setMsgTimeStamp(chat.getTimeStamp());
            // An incoming message for a conversation not on screen turns 3 unread into 4; the same
            // message while that chat is open, or one this user sent, leaves the count at 3.
            if (chat.getInOut() == 0 && !isCurrentConversation(myId, chat.getChatterId())) {
                conv.setUnReadCount(conv.getUnReadCount() + 1);
            }
            // Inserts a new conversation or updates the one found above.
            convDao.createOrUpdate(conv);
            return new ReceiveChatMsgEvent(chat, conv);
        } catch (SQLException e) {
            // A database error is logged and yields null, the same result as a duplicate message.
            SeuLogUtil.error(e);
            return null;
        }
    }

    /** The conversation was read: no unread left, here and on the server. */
    public static void updateCurrentConversation(String userId, String targetId, Context context) {
        try {
            // Raw SQL clears the count without loading the row; a failure is only logged, and the
            // server request below is still sent.
            DBHelper.getInstance(context).getConversationDao().executeRaw(
                    "update t_m_conversation set unReadCount=0 where userId=? and targetId=?", userId, targetId);
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
        // The server call is asynchronous, and its reply goes to the plain default handler.
        RequestParams params = new RequestParams();
        params.put("ownerId", userId);
        params.put("targetId", targetId);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.SET_SESSION_READ_URL, params, new SudyJsonHttpResponseHandler());
    }
}
