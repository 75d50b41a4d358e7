/*
 * Sends one chat to several receivers at once, outside any chat screen. For each receiver it makes
 * a separate Chat row and saves it as sending. It then builds a Message from that row and hands it
 * to XMPPManager. The response handler works on the same Chat object: it updates the row's status,
 * and on success its id and time, then refreshes the conversation. Rows exist before the network
 * call, so a send that never answers stays in the sending state.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.service.xmpp.IQResponseHandler;
import com.minonix.iportal.service.xmpp.XMPPManager;

import org.apache.commons.lang.math.RandomUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;

/**
 * Sending a chat message without a chat screen (a forward picked from the friend list).
 */
public class ChatUtil {

    /**
     * Sends the chat from the user chat.getOwnerId() to each receiver of chat.getReceiverId()
     * (comma-separated user ids, or full addresses "u:<id>" / "b:<boxId>"). Each receiver gets a
     * chat row of its own, saved as sending; the server's answer sets it delivered (with the
     * server's id and time) or failed, and the conversation shows it. The chat's file goes by its
     * server id (resId, "ref:<id>:<resId>" for a forward).
     */
    public static void sendMessageInBackground(Context context, Chat chat) {
        // The application context is kept because the response callbacks can run after the calling
        // screen is gone.
        final Context app = context.getApplicationContext();
        String myId = "u:" + chat.getOwnerId();
        String receivers = chat.getReceiverId() == null ? "" : chat.getReceiverId();
        // A null or empty receiver list becomes one empty token, which the length check below
        // skips, so nothing is sent.
        for (String receiver : receivers.split(",")) {
            receiver = receiver.trim();
            if (receiver.length() == 0) {
                continue;
            }
            final Chat item = new Chat();
            // This random id only identifies the row and the outgoing message until the server
            // answers with its own id.
            item.setId(String.valueOf(RandomUtils.nextLong()));
            item.setMyId(myId);
            // Bare ids get the user prefix: "42" becomes "u:42", while "b:7" or "u:42" are kept as
            // given.
            item.setChatterId(receiver.contains(":") ? receiver : "u:" + receiver);
            item.setChatterName("");
            item.setContent(chat.getContent());
            item.setContentType(chat.getContentType());
            item.setMessageType(1);
            item.setInOut(1);
            item.setVersion("1");
            item.setAttributes(chat.getAttributes());
            // Status 1 is sending. The callbacks below set 2 for delivered and 3 for failed.
            item.setDeliverStatus(1);
            item.setUploadState(1);
            item.setPreMessageId("");
            item.setTimeStamp(System.currentTimeMillis());
            // The row is written before sending, so the conversation can show it while the answer
            // is pending.
            save(app, item);

            Message message = new Message();
            message.setId(item.getId());
            message.setFrom(myId);
            message.setTo(item.getChatterId());
            message.setFromName(SeuMobileUtil.getCurrentUser() == null ? "" : SeuMobileUtil.getCurrentUser().getUserName());
            message.setToName("");
            message.setMessageType(1);
            message.setContentType(item.getContentType());
            message.setContent(item.getContent());
            message.setTimeStamp(item.getTimeStamp());
            message.setContentVersion(1);
            // An empty resId means the chat has no file, so no attachment is added.
            String resId = ChatOperationUtil.getResId(item);
            if (resId.length() > 0) {
                message.addAttachment(resId);
            }
            try {
                // If the attributes are not valid JSON, the error is only logged and the message
                // goes out without them.
                message.setAttributes(new JSONObject(item.getAttributes()));
            } catch (JSONException e) {
                SeuLogUtil.error(e);
            }
            XMPPManager.getInstance().sendMessage(message, new IQResponseHandler() {
                @Override
                protected void onRecieveResponse(String response) {
                    try {
                        JSONObject res = new JSONObject(response);
                        if ("1".equals(res.optString("result"))) {
                            item.setDeliverStatus(2);
                            // The server's timeStamp is used when present, otherwise the local
                            // time of the answer.
                            item.setTimeStamp(res.optLong("timeStamp", System.currentTimeMillis()));
                            save(app, item);
                            // A missing id defaults to "0", and both "0" and an empty string leave
                            // the temporary id in place.
                            String newId = res.optString("messageid", "0");
                            if (newId.length() > 0 && !newId.equals("0")) {
                                // createOrUpdate keys on id, so renaming the primary key needs raw
                                // SQL. This runs after the save above, so the row carrying the old
                                // id already holds the delivered state.
                                DBHelper.getInstance(app).getChatDao().executeRaw("update t_m_chat set id=? where id=?", newId, item.getId());
                                item.setId(newId);
                            }
                        } else {
                            item.setDeliverStatus(3);
                            save(app, item);
                        }
                    } catch (JSONException | SQLException e) {
                        SeuLogUtil.error(e);
                    }
                    // The conversation is refreshed even when parsing or the id update failed, so
                    // the row's current state is shown either way.
                    updateConversation(app, item);
                }

                @Override
                protected void failure(int statusCode, String response) {
                    // A transport failure marks the row failed, the same as a non-1 result.
                    item.setDeliverStatus(3);
                    save(app, item);
                    updateConversation(app, item);
                }
            });
        }
    }

    private static void save(Context context, Chat chat) {
        try {
            Dao<Chat, String> dao = DBHelper.getInstance(context).getChatDao();
            dao.createOrUpdate(chat);
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
    }

    private static void updateConversation(Context context, Chat chat) {
        ChatOperationUtil.updateThisConversation(context, chat);
    }
}
