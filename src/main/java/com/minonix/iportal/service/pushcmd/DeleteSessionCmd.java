/*
 * Deletes one conversation row and its chat messages for the current user, then posts refresh
 * events.
 */
package com.minonix.iportal.service.pushcmd;

import android.content.Context;

import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.event.ConversationDeleEvent;
import com.minonix.iportal.event.RefreshMainActivityEvent;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * A conversation of the user was deleted on another device (content {"targetId"}): its row and
 * its messages go here too, and the lists redraw.
 */
public class DeleteSessionCmd implements PushCmd {
    /** xmppType of this command. */
    public static final int TYPE = 2;

    @Override
    public void execute(Message message, Context context) {
        // Both tables are queried with the user id in this "u:" form.
        String userId = "u:" + SeuMobileUtil.getCurrentUserId();
        try {
            // getString throws when targetId is absent or the content is not JSON, which ends the
            // command in the catch.
            String targetId = new JSONObject(message.getContent()).getString("targetId");
            DBHelper helper = DBHelper.getInstance(context);
            helper.getConversationDao().executeRaw("delete from t_m_conversation where userId=? and targetId=?", userId, targetId);
            // In the chat table the target is chatterId and the user is myId, the reverse of the
            // order in the conversation query.
            helper.getChatDao().executeRaw("delete from t_m_chat where chatterId=? and myId=?", targetId, userId);
        } catch (Exception e) {
            SeuLogUtil.error(e);
            // On any error no events are posted, so the lists are not redrawn.
            return;
        }
        // The events are posted only after both deletes have run without error.
        EventBus.getDefault().post(new ConversationDeleEvent(1));
        EventBus.getDefault().post(new RefreshMainActivityEvent());
    }
}
