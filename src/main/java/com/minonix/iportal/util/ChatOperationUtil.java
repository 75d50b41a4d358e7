package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Conversation;

import java.sql.SQLException;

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
}
