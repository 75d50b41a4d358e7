/*
 * Shared screen helpers for the news tests: resetting a user's saved state in the portal's store,
 * opening the news tab, and finding and tapping views by their exact text. Lookups walk only
 * visible views, so text on hidden pages or dialogs never matches. Every tap is followed by
 * AppHost.idle, so callers can inspect the screen straight after a call.
 */
package com.minonix.iportal.news;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppHost;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.portalstub.Store;

import java.util.ArrayList;
import java.util.List;

/** What the news tests do on the screens: find and tap texts, open the news tab. */
public final class NewsScreens {

    private NewsScreens() {
    }

    /**
     * A test's screens stay alive after it (nothing takes them down), and with them their event
     * subscriptions: they are dropped, as the screens' own teardown would.
     */

    /** Forgets the user's saved columns and favourites on the stand-in portal. */
    public static void resetUser(long userId) {
        // Removes every subscription and favourite row of the user, so a test starts from the
        // portal's default columns and no favourites.
        Store store = AppHost.server().getStore();
        store.delete("newsSubscriptions", "userId", userId);
        store.delete("favoriteArticles", "userId", userId);
    }

    /** The user's saved column names of a scope, in their order. */
    public static List<String> savedColumns(long userId, String scope) {
        List<String> names = new ArrayList<>();
        // Rows are filtered by scope after the fetch because the store is queried by user id only;
        // the order is whatever findAll returns.
        for (JSONObject r : AppHost.server().getStore().findAll("newsSubscriptions", "userId", userId)) {
            if (scope.equals(r.getString("scope"))) {
                names.add(r.getString("name"));
            }
        }
        return names;
    }


    /** The main screen with its news tab chosen. */
    public static MainActivity openNews(AppHost host) {
        MainActivity main = host.launch(MainActivity.class);
        ViewGroup bar = main.findViewById(R.id.main_tab_bar);
        // The tab is chosen by its label inside the tab bar, so the same text elsewhere cannot be
        // hit.
        click(bar, "新闻");
        AppHost.idle();
        return main;
    }

    public static boolean shows(Activity activity, String text) {
        // Substring match on the screen's described text, unlike findText, which needs an exact
        // and visible text view.
        return AppHost.describe(activity).contains(text);
    }

    public static boolean waitShows(Activity activity, String text) {
        // Polls for up to ten seconds, returning false rather than throwing when the text never
        // shows.
        return AppHost.waitFor(() -> shows(activity, text), 10000);
    }

    /** The first shown TextView with exactly that text, or null. */
    public static TextView findText(View root, String text) {
        // Any non-visible view ends the search for its whole subtree, GONE or INVISIBLE alike.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Depth-first in child order, so the first match in layout order wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static TextView findText(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    /** Taps the text, or the nearest view around it that reacts to taps. */
    public static void click(View root, String text) {
        View v = findText(root, text);
        if (v == null) {
            // Fails the test with the missing text instead of a NullPointerException.
            throw new AssertionError("not shown: " + text);
        }
        // Climbs from the text to the first ancestor with a click listener. If none has one, it
        // stops at the top-most view and clicks that.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppHost.idle();
    }

    public static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    /** Taps the mark (delete or add) of the column cell showing that name. */
    public static void clickCellMark(View root, String name) {
        // The label's direct parent is taken as the cell. A name not shown gives null here and a
        // NullPointerException.
        ViewGroup cell = (ViewGroup) findText(root, name).getParent();
        // Add and delete marks share the remove_column id, so one helper serves both grids.
        cell.findViewById(R.id.remove_column).performClick();
        AppHost.idle();
    }
}
