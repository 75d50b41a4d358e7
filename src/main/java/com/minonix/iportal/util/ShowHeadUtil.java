/*
 * Loads head pictures into image views through a single shared instance that holds the application
 * context. queryShowHeadResult reads friends first, then users, from the database, and its results
 * feed showListHead. Every display path ends in load, which either shows the plain head or hands
 * the address to Glide.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows people's head pictures. A known picture address (iconUrl; a relative one is on the
 * portal, Urls.URL_APP_STORE) is loaded with Glide and cut round; a user with none gets the plain
 * head R.drawable.user; a person not known here gets the portal's picture for the user id
 * (Urls.ShowNormalHeader_Url?userId=), the plain head while it loads or when it fails.
 */
public class ShowHeadUtil {

    private static ShowHeadUtil instance;

    private final Context context;

    private ShowHeadUtil(Context context) {
        // Keeps the application context so that the long-lived singleton never holds an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The method is synchronized so concurrent first calls create only one instance; the context
     * passed in later calls is ignored.
     */
    public static synchronized ShowHeadUtil getInstance(Context context) {
        if (instance == null) {
            instance = new ShowHeadUtil(context);
        }
        return instance;
    }

    /** The portal's picture address for a user id. */
    private static String normalHeadUrl(String userId) {
        return Urls.ShowNormalHeader_Url + "?userId=" + userId;
    }

    /** The address the logged-in user's head is loaded from, or null when nobody is logged in. */
    public static String getMyHeadUrl() {
        User user = SeuMobileUtil.getCurrentUser();
        if (user == null) {
            return null;
        }
        Object model = ImageUtil.imageModel(user.getIconUrl());
        // Only a String model is used as the address; anything else, including null, falls back to
        // the portal address for the user's id.
        return model instanceof String ? (String) model : normalHeadUrl("" + user.getId());
    }

    /**
     * Looks up, in the local friends and users, the head pictures of the given user ids (numbers
     * as strings; others are skipped). Ids known nowhere are left out of the map.
     */
    public Map<Long, ShowHeadResult> queryShowHeadResult(String[] ids) {
        // The returned map is never null, and it is empty for null or empty input.
        Map<Long, ShowHeadResult> map = new HashMap<>();
        if (ids == null || ids.length == 0) {
            return map;
        }
        try {
            DBHelper helper = DBHelper.getInstance(context);
            Dao<Friend, Long> friendDao = helper.getFriendDao();
            Dao<User, Long> userDao = helper.getUserDao();
            for (String s : ids) {
                long id;
                try {
                    // Ids are trimmed before parsing, so " 42" gives 42; null or non-numeric
                    // entries are skipped.
                    id = Long.parseLong(s.trim());
                } catch (NumberFormatException | NullPointerException e) {
                    continue;
                }
                // A repeated id is looked up only once.
                if (map.containsKey(id)) {
                    continue;
                }
                List<Friend> friends = friendDao.queryForEq("userId", id);
                Friend friend = null;
                // The first friend row is kept unless a later row has an address, and the last row
                // with one wins. For example, rows [A without address, B with address, C with
                // address] select C.
                for (Friend f : friends) {
                    if (friend == null || (f.getIconUrl() != null && f.getIconUrl().length() > 0)) {
                        friend = f;
                    }
                }
                if (friend != null) {
                    boolean has = friend.getIconUrl() != null && friend.getIconUrl().length() > 0;
                    map.put(id, new ShowHeadResult(id, friend.getUserName(), friend.getIconUrl(), has || friend.isHasPhoto()));
                    continue;
                }
                // The users table is consulted only when no friend row exists for the id.
                User user = userDao.queryForId(id);
                if (user != null) {
                    boolean has = user.getIconUrl() != null && user.getIconUrl().length() > 0;
                    map.put(id, new ShowHeadResult(id, user.getUserName(), user.getIconUrl(), has));
                }
            }
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
        return map;
    }

    private void load(Object model, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        if (model == null) {
            // Clearing the view cancels any pending Glide request, so a recycled row does not
            // later receive someone else's picture.
            Glide.with(context).clear(imageView);
            imageView.setImageResource(R.drawable.user);
            return;
        }
        // The plain head is shown while loading and on failure, and the result is cut to a circle.
        Glide.with(context).load(model)
                .placeholder(R.drawable.user)
                .error(R.drawable.user)
                .circleCrop()
                .into(imageView);
    }

    /**
     * A person's head in a list: from the looked-up result when there is one (the plain head when
     * it has no picture address), else the portal's picture for the user id.
     */
    public void showListHead(ShowHeadResult result, ImageView imageView, long userId) {
        if (result != null) {
            Object model = ImageUtil.imageModel(result.getIconUrl());
            // With no usable address, the portal picture is used only if the person is flagged as
            // having a photo; otherwise the plain head is shown.
            if (model == null && result.isHasPhoto()) {
                model = normalHeadUrl("" + userId);
            }
            load(model, imageView);
        } else {
            // A person with no looked-up result gets the portal picture for the id.
            load(normalHeadUrl("" + userId), imageView);
        }
    }

    /** The head of a user (the logged-in one, usually) in a list row or chat bubble. */
    public void showContactListHead(User user, ImageView imageView) {
        // This method and showContactHead behave the same; both defer to showUserHead.
        showUserHead(user, imageView);
    }

    /** The head of a user shown on its own (home page header). */
    public void showContactHead(User user, ImageView imageView) {
        showUserHead(user, imageView);
    }

    private void showUserHead(User user, ImageView imageView) {
        if (user == null) {
            // A null user gets the plain head.
            load(null, imageView);
            return;
        }
        load(ImageUtil.imageModel(user.getIconUrl()), imageView);
    }

    /** The head of a user known by id only (e.g. the author of a group notice). */
    public void showNormalDetailHead(String userId, ImageView imageView) {
        Map<Long, ShowHeadResult> found = queryShowHeadResult(new String[]{userId});
        // The map holds at most one entry, because only one id is queried.
        ShowHeadResult result = found.isEmpty() ? null : found.values().iterator().next();
        if (result != null && ImageUtil.imageModel(result.getIconUrl()) != null) {
            load(ImageUtil.imageModel(result.getIconUrl()), imageView);
        } else {
            // Used both when no address is known and when the id did not parse; the raw, untrimmed
            // id goes into the address.
            load(normalHeadUrl(userId), imageView);
        }
    }
}
