/*
 * Helpers for the message tests. Some add or change rows in the Store of AppHost.server(), usually
 * under the store's lock, so the app sees chats, read marks and friends. Others look through the
 * screens: fragment searches nested fragment managers, and click finds a visible text view and
 * clicks its nearest clickable ancestor before idling. later waits until a time past every stored
 * message has gone by.
 */
package com.minonix.iportal.msg;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppHost;
import com.minonix.portalstub.Store;

import java.util.UUID;

/** Test state on the stand-in server and lookups in the screens, for the message tests. */
class MsgTestData {

    /** A stored chat message from one address to another at that time; returns its id. */
    static String addChat(String from, String to, String text, long time) {
        // The id is a random UUID, fromName repeats the from address, the content type is 0 and
        // attributes are empty. The lock is held only around the add.
        Store store = AppHost.server().getStore();
        JSONObject m = new JSONObject(true);
        m.put("id", UUID.randomUUID().toString());
        m.put("from", from);
        m.put("to", to);
        m.put("fromName", from);
        m.put("contentType", 0);
        m.put("content", text);
        m.put("timeStamp", time);
        m.put("attributes", new JSONObject());
        synchronized (store) {
            store.add("chatMessages", m);
        }
        return m.getString("id");
    }

    /** The owner read the conversation with target up to that time. */
    static void markRead(long owner, String target, long time) {
        Store store = AppHost.server().getStore();
        synchronized (store) {
            // The first of the owner's rows for that target gets the new read time, and its
            // deleteTime is removed so the conversation is not treated as deleted. If there is no
            // such row, a new one is added without a deleteTime.
            for (JSONObject s : store.findAll("sessionStates", "ownerId", owner)) {
                if (target.equals(s.getString("targetId"))) {
                    s.put("readTime", time);
                    s.remove("deleteTime");
                    return;
                }
            }
            JSONObject s = new JSONObject(true);
            s.put("ownerId", owner);
            s.put("targetId", target);
            s.put("readTime", time);
            store.add("sessionStates", s);
        }
    }

    /** The owner's friend record of userId, made or reset to that group and remark; returns its id. */
    static long ensureFriend(long owner, long userId, long groupId, String noteName) {
        Store store = AppHost.server().getStore();
        synchronized (store) {
            JSONObject f = null;
            // The loop does not stop at a match, so if the owner has several rows for userId, the
            // last one is used.
            for (JSONObject row : store.findAll("friends", "ownerId", owner)) {
                if (row.getLongValue("userId") == userId) {
                    f = row;
                }
            }
            if (f == null) {
                f = new JSONObject(true);
                f.put("ownerId", owner);
                f.put("userId", userId);
                store.add("friends", f);
            }
            f.put("groupId", groupId);
            f.put("noteName", noteName);
            // a new list version, so the app loads it
            JSONObject v = store.find("friendVersions", "ownerId", owner);
            // A first version row starts at 1 and is bumped to 2 just below. An existing row goes
            // up by one, e.g. 5 to 6.
            if (v == null) {
                v = new JSONObject(true);
                v.put("ownerId", owner);
                v.put("version", 1L);
                store.add("friendVersions", v);
            }
            v.put("version", v.getLongValue("version") + 1);
            // getLongValue gives 0 if the row has no "id" field.
            return f.getLongValue("id");
        }
    }

    /** The owner's friend record of userId on the server, or null. */
    static JSONObject serverFriend(long owner, long userId) {
        // Reads without taking the store's lock and returns the first matching row.
        for (JSONObject row : AppHost.server().getStore().findAll("friends", "ownerId", owner)) {
            if (row.getLongValue("userId") == userId) {
                return row;
            }
        }
        return null;
    }

    /** A time after every stored message, with 100 ms after it already past (not in the future). */
    static long later() {
        // The result is at least one second before now, or one ms past the latest stored message.
        // For example, with now at 10 000 and a latest timeStamp of 12 000, max is 12 001. The
        // loop then idles in 20 ms steps until now passes 12 101, and 12 001 is returned.
        long max = System.currentTimeMillis() - 1000;
        for (JSONObject m : AppHost.server().getStore().table("chatMessages")) {
            max = Math.max(max, m.getLongValue("timeStamp") + 1);
        }
        while (System.currentTimeMillis() <= max + 100) {
            AppHost.waitFor(() -> false, 20);
        }
        return max;
    }

    /** The first fragment of that class, in the activity or nested in its fragments. */
    static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        // The activity must be a FragmentActivity, or the cast throws.
        return find(((FragmentActivity) activity).getSupportFragmentManager(), type);
    }

    /**
     * Depth-first search: each fragment is tested before its child fragments, and siblings come
     * after a fragment's whole subtree.
     */
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Clicks the first visible view whose text is that (or its clickable parent). */
    static boolean click(View root, String text) {
        View v = findText(root, text);
        // Moves up from the matched text to the first clickable ancestor. Without one, it stops at
        // the root's parent chain end and returns false.
        while (v != null && !v.isClickable()) {
            v = (View) v.getParent();
        }
        if (v == null) {
            return false;
        }
        v.performClick();
        // idle runs the work the click posted, so the caller sees its effects right away.
        AppHost.idle();
        return true;
    }

    static View findText(View view, String text) {
        // A view that is not VISIBLE (INVISIBLE or GONE) hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // String.valueOf turns a TextView's null text into "null". Text is matched whole, not as a
        // part.
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
