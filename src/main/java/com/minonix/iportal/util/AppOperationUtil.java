package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UserMicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.user.UserComponent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user's installed apps (t_m_microapp, t_m_user_microapp) and their home cards
 * (tbl_Component, the user's settings in tbl_ComponentUser).
 */
public class AppOperationUtil {

    private static DBHelper db() {
        return DBHelper.getInstance(SeuMobileUtil.getContext());
    }

    /** The current user's installed app versions. */
    public static List<UserMicroApp> queryUserMicroApp() {
        try {
            return db().getUserMicroAppDao().queryForEq("userId", SeuMobileUtil.getCurrentUserId());
        } catch (SQLException e) {
            SeuLogUtil.error(e);
            return new ArrayList<>();
        }
    }

    /** Removes an app version from the current user's installed apps. */
    public static void deleteUserMicroApp(long appVersionId) {
        try {
            DeleteBuilder<UserMicroApp, Long> delete = db().getUserMicroAppDao().deleteBuilder();
            delete.where().eq("userId", SeuMobileUtil.getCurrentUserId()).and().eq("appVersionId", appVersionId);
            delete.delete();
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
    }

    /**
     * Takes the app's cards off the current user's home page, and only that: the app stays.
     * appId is the app version's id or the app's own id (cards carry the latter).
     */
    public static void onlyDeleteUserCom(long appId) {
        try {
            List<Long> appIds = new ArrayList<>(Collections.singletonList(appId));
            MicroApp app = db().getMicroAppDao().queryForId(appId);
            if (app != null && app.getOrginAppId() != 0) {
                appIds.add(app.getOrginAppId());
            }
            List<Long> comIds = new ArrayList<>();
            for (Component component : db().getComponentDao().queryBuilder().where().in("appId", appIds).query()) {
                comIds.add(component.getComId());
            }
            if (comIds.isEmpty()) {
                return;
            }
            DeleteBuilder<UserComponent, Long> delete = db().getUserComponentDao().deleteBuilder();
            delete.where().eq("userId", SeuMobileUtil.getCurrentUserId()).and().in("componentId", comIds);
            delete.delete();
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
    }

    /** Removes an installed app: its row, the users' installs of it and the user's cards of it. */
    public static void uninstallApp(MicroApp app, Context context) {
        if (app == null) {
            return;
        }
        try {
            onlyDeleteUserCom(app.getAppId());
            Dao<UserMicroApp, Long> userAppDao = db().getUserMicroAppDao();
            DeleteBuilder<UserMicroApp, Long> delete = userAppDao.deleteBuilder();
            delete.where().eq("appVersionId", app.getAppId());
            delete.delete();
            db().getMicroAppDao().deleteById(app.getAppId());
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
    }
}
