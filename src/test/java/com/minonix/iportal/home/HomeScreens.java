/*
 * Helpers for the home tests: launch the main screen and wait until the home shows its add-card
 * footer, collect the addresses loaded by the WebViews under index_rv, build a card page address
 * from an app id, and tap a view found by its text. The view walks are depth-first in child order,
 * so the first match is the earliest one in the tree.
 */
package com.minonix.iportal.home;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.minonix.iportal.AppHost;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.util.AppCollectUtil;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the home tests do on the screens: open the home tab, read its cards, tap texts. */
final class HomeScreens {

    private HomeScreens() {
    }

    /** The main screen on its home tab, once the home has loaded its cards. */
    static MainActivity home(AppHost host) {
        // The flag is static and outlives a test, so it is cleared before every launch.
        AppCollectUtil.isOpening = false;
        MainActivity main = host.launch(MainActivity.class);
        // On timeout the described view tree becomes the failure message, showing what the home
        // displayed instead.
        if (!AppHost.waitFor(() -> AppHost.describe(main).contains("添加卡片"), 10000)) {
            throw new AssertionError(AppHost.describe(main));
        }
        return main;
    }

    /** The pages the home's web cards loaded, top to bottom. */
    static List<String> cardPages(Activity activity) {
        List<String> pages = new ArrayList<>();
        collectPages(activity.findViewById(R.id.index_rv), pages);
        return pages;
    }

    /**
     * Each WebView adds its last loaded URL with the query cut off, so card.html?x=1 becomes
     * card.html; a WebView that loaded nothing adds nothing.
     */
    private static void collectPages(View view, List<String> pages) {
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            if (url != null) {
                pages.add(url.replaceAll("\\?.*", ""));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectPages(((ViewGroup) view).getChildAt(i), pages);
            }
        }
    }

    /** A card page's address on the stand-in portal. */
    static String page(long appId) {
        return AppHost.server().getBaseUrl() + "/webapp/" + appId + "/card.html";
    }

    /** The first shown view with exactly that text, or null. */
    static TextView findText(View root, String text) {
        // A view that is not visible ends the search for its whole subtree, so hidden texts never
        // match.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares characters only, so styled text matches the plain string.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    static void click(View root, String text) {
        TextView view = findText(root, text);
        if (view == null) {
            throw new AssertionError("no " + text);
        }
        // the tap lands on the nearest clickable view around the text
        View target = view;
        // The climb stops at the first clickable ancestor or at the root, whose parent is not a
        // View; the root is then clicked even when not clickable.
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
        // Idling runs what the click posted before the caller checks the result.
        AppHost.idle();
    }
}
