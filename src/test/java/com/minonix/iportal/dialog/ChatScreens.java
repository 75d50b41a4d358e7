/*
 * Static helpers for the chat tests, working on three places: the server store behind
 * AppHost.server(), the app's local database through DBHelper, and the views of a launched chat. A
 * test calls loginConnected, then reset for each pair of addresses it uses, may seed messages and
 * files with serverMessage and serverFile, opens the chat, and reads back rows, row views or the
 * delivered server copy. View lookups first lay the window out at a fixed width of 1080 and a very
 * tall height, so list rows exist without scrolling.
 */
package com.minonix.iportal.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppHost;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.portalstub.Store;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** What the chat tests do: set up a conversation, open the chat, type, send, read the rows. */
final class ChatScreens {

    private ChatScreens() {
    }

    /** Logged in as zhangsan (id 1) with the chat connection up and storage mounted. */
    static void loginConnected() {
        // Disconnect first, so the login starts a fresh chat session even if one is still up.
        XMPPManager.getInstance().disconnect();
        // Storage is marked mounted before login, so the app sees it from the start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.login("zhangsan", "123456");
        // Ten seconds for the XMPP session to authenticate; setup then fails with one clear error
        // instead of every test timing out.
        if (!AppHost.waitFor(() -> XMPPManager.getInstance().isAuthenticated(), 10000)) {
            throw new IllegalStateException("chat login failed");
        }
    }

    /** No messages between the two addresses, on the stand-in and on the phone. */
    static void reset(String a, String b) throws Exception {
        Store store = AppHost.server().getStore();
        // Walks the table while holding the store's monitor, and removes through the iterator, as
        // a for-each loop would not allow.
        synchronized (store) {
            for (Iterator<JSONObject> it = store.table("chatMessages").iterator(); it.hasNext(); ) {
                JSONObject m = it.next();
                String from = m.getString("from");
                String to = m.getString("to");
                // Both directions go: a to b and b to a.
                if ((a.equals(from) && b.equals(to)) || (b.equals(from) && a.equals(to))) {
                    it.remove();
                }
            }
        }
        DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        // Local chat rows are matched on myId and chatterId in both orders, in line with the
        // server-side clean-up above.
        db.getChatDao().executeRaw("delete from t_m_chat where (myId=? and chatterId=?) or (myId=? and chatterId=?)", a, b, b, a);
        // Only a's conversation entry with b is removed; b's entry with a, if any, stays.
        db.getConversationDao().executeRaw("delete from t_m_conversation where userId=? and targetId=?", a, b);
    }

    /** A message kept by the stand-in, as its chat server keeps them. */
    static JSONObject serverMessage(String from, String to, String content, long time) {
        // The true flag makes fastjson keep fields in insertion order.
        JSONObject m = new JSONObject(true);
        // The nanoTime-based id is unique within a run; tests use it to find the row again.
        m.put("id", "m" + System.nanoTime());
        m.put("from", from);
        m.put("to", to);
        // u:1 gets the logged-in user's name, and every other address gets the same peer name,
        // even u:3 or b:7.
        m.put("fromName", from.equals("u:1") ? "张三" : "李四");
        m.put("toName", to.equals("u:1") ? "张三" : "李四");
        m.put("messageType", 1);
        m.put("contentType", 0);
        m.put("content", content);
        m.put("timeStamp", time);
        m.put("contentVersion", 1);
        m.put("attributes", new JSONObject());
        AppHost.server().getStore().add("chatMessages", m);
        return m;
    }

    /** A file the stand-in keeps for chat messages; returns its resId. */
    static String serverFile(String name, byte[] bytes) {
        Store store = AppHost.server().getStore();
        // Stores the bytes, then adds a msgFiles row pointing at them by fileId, with an empty md5
        // and thumbId.
        Store.StoredFile file = store.putFile(name, "application/octet-stream", bytes);
        JSONObject row = new JSONObject(true);
        // Messages refer to files by this t-prefixed resId, not by fileId.
        row.put("resId", "t" + System.nanoTime());
        row.put("fileId", file.id);
        row.put("name", name);
        row.put("size", bytes.length);
        row.put("md5", "");
        row.put("thumbId", "");
        store.add("msgFiles", row);
        return row.getString("resId");
    }

    static Intent chatIntent(String targetId, String targetName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogPersonActivity.class);
        // The chat is always opened as u:1.
        intent.putExtra("userId", "u:1");
        intent.putExtra("targetId", targetId);
        intent.putExtra("targetName", targetName);
        return intent;
    }

    static DialogPersonActivity open(AppHost host, String targetId, String targetName) {
        return host.launch(DialogPersonActivity.class, chatIntent(targetId, targetName));
    }

    /** The chat's rows (the list's header left out). */
    static List<Chat> rows(Activity chat) {
        ListView list = chat.findViewById(R.id.dialogListView);
        List<Chat> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // The header and any other non-Chat item are skipped, so index 0 is the first message.
            if (item instanceof Chat) {
                rows.add((Chat) item);
            }
        }
        return rows;
    }

    /**
     * The content of each row, in list order.
     */
    static List<String> texts(Activity chat) {
        List<String> texts = new ArrayList<>();
        for (Chat c : rows(chat)) {
            texts.add(c.getContent());
        }
        return texts;
    }

    /** Types into the input bar and taps its send button. */
    static void send(Activity chat, String text) {
        EditText input = chat.findViewById(R.id.dialog_content);
        input.setText(text);
        // The same button that sends typed text.
        chat.findViewById(R.id.dialog_voice_send).performClick();
        AppHost.idle();
    }

    /** The row view of the chat with that id (laid out first), or null. */
    static View rowView(Activity chat, String chatId) {
        ListView list = chat.findViewById(R.id.dialogListView);
        // Laid out first so visible children exist; child i sits at adapter position firstVisible
        // + i.
        layout(chat);
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = list.getFirstVisiblePosition() + i;
            Object item = list.getAdapter().getItem(position);
            if (item instanceof Chat && ((Chat) item).getId().equals(chatId)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A height of four times 1920 gives a long chat list room for many rows at once, on a 1080
        // px width.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920 * 4, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920 * 4);
    }

    /** Taps the first visible view showing that text under root; false when none. */
    static boolean click(View root, String text) {
        View v = find(root, text);
        if (v == null) {
            return false;
        }
        v.performClick();
        AppHost.idle();
        return true;
    }

    static View find(View view, String text) {
        // A view that is not VISIBLE ends the search in its whole subtree, so text in a closed
        // menu is never matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Whole-text match, depth first; the first hit in child order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the input bar's "more" panel and taps one of its entries. */
    static void more(Activity chat, String entry) {
        // The more icon is tapped only while the panel isn't showing, followed by 300 ms of looper
        // time for the panel to appear.
        if (!chat.findViewById(R.id.dialog_view_pager_more).isShown()) {
            chat.findViewById(R.id.dialog_more_icon).performClick();
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
        layout(chat);
        View item = find(chat.findViewById(R.id.dialog_view_pager_more), entry);
        // Climbs from the label to the nearest view that has a click listener; throws
        // NullPointerException when the entry text is not found.
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        AppHost.idle();
    }

    /** The last row of the chat once the server has it: its stored message. */
    static JSONObject delivered(Activity chat) {
        List<Chat> rows = rows(chat);
        // Takes the last row at call time; rows added later are not waited on.
        Chat last = rows.get(rows.size() - 1);
        // Polls the Chat object as it sits in the list for up to ten seconds, until its deliver
        // status reaches 2.
        if (!AppHost.waitFor(() -> last.getDeliverStatus() == 2, 10000)) {
            throw new AssertionError("not delivered: " + last.getContent());
        }
        // null when the server store has no message with that id.
        return AppHost.server().getStore().find("chatMessages", "id", last.getId());
    }

    /**
     * A missing row or any database error counts as not dealt with.
     */
    static boolean isDeal(String id) {
        try {
            Chat chat = stored(id);
            return chat != null && chat.isDeal();
        } catch (Exception e) {
            return false;
        }
    }

    static Chat stored(String id) throws Exception {
        // null when no local row has that id.
        return DBHelper.getInstance(RuntimeEnvironment.getApplication()).getChatDao().queryForId(id);
    }
}
