/*
 * Opens the app's single SQLite database and creates its tables from the ORMLite entity classes in
 * TABLES, plus one raw join table and a fixed set of built-in home cards. getInstance keeps one
 * helper per application context and builds a new one when it is called with a different context.
 * Each get...Dao method goes through dao(), which creates the ORMLite DAO on the first request and
 * returns the same cached instance afterwards. close() is overridden to do nothing, so callers may
 * hold DAOs for the app's whole life.
 */
package com.minonix.iportal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.CollectApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.SecondCategory;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.app.UserMicroApp;
import com.minonix.iportal.db.app.cluster.Cluster;
import com.minonix.iportal.db.contact.Department;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.index.ComponetApp;
import com.minonix.iportal.db.index.RightFunction;
import com.minonix.iportal.db.index.ShortFunctionBar;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.db.msg.GroupSendMessage;
import com.minonix.iportal.db.msg.PushMessage;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.NavigationRss;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.db.news.ScienceArticle;
import com.minonix.iportal.db.news.ScienceNavigationRss;
import com.minonix.iportal.db.news.ScienceRssOption;
import com.minonix.iportal.db.news.ScienceSiteCategory;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.db.user.UserComponent;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's database "iportal.db" (ORMLite), one shared helper with a DAO per table.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "iportal.db";
    /**
     * While this stays at 1, onUpgrade never runs; raising it makes onUpgrade re-run the same
     * table creation.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Only the classes listed here get a table on create and upgrade; this helper never creates a
     * table for an entity left out.
     */
    private static final Class<?>[] TABLES = {
            User.class, Friend.class, Group.class, UserComponent.class, Department.class,
            MicroApp.class, CacheApp.class, AppCategory.class, SecondCategory.class,
            UpdateApp.class, UserMicroApp.class, CollectApp.class, Cluster.class,
            Component.class, ComponetApp.class, RightFunction.class, ShortFunctionBar.class,
            HomePageArticle.class,
            Article.class, NavigationRss.class, RssOption.class,
            ScienceArticle.class, ScienceNavigationRss.class, ScienceRssOption.class,
            ScienceSiteCategory.class,
            Chat.class, Conversation.class, PushMessage.class, ClusterMember.class,
            GroupSendMessage.class, FileState.class, AlbumPicture.class, GroupAlbum.class
    };

    /**
     * Guarded by getInstance's class lock; replaced whenever a different application context
     * arrives.
     */
    private static DBHelper instance;

    private final Context appContext;
    /**
     * DAOs by entity class, filled lazily by dao(); it is read and written only inside the
     * synchronized dao().
     */
    private final Map<Class<?>, Dao<?, ?>> daos = new HashMap<>();

    private DBHelper(Context appContext) {
        // The null is the cursor factory, so the default one is used.
        super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = appContext;
    }

    // One helper per application (a new application, as in each test, gets a new one).
    public static synchronized DBHelper getInstance(Context context) {
        // The application context is kept rather than an activity's, so the helper does not hold
        // on to a screen; a context whose getApplicationContext() is null is used as given.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // This is an identity comparison: the same application object always gets the existing
        // helper, and any other one gets a new helper that replaces the old.
        if (instance == null || instance.appContext != app) {
            instance = new DBHelper(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Runs once, when the database file is first created.
        createTables(database, connectionSource);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // createTableIfNotExists leaves existing tables as they are, so an upgrade only adds
        // missing tables; changed columns of an existing table are not applied.
        createTables(database, connectionSource);
    }

    private void createTables(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // Tables are created in array order; a failure stops the loop at that class.
            for (Class<?> table : TABLES) {
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            // The SQLException is wrapped in an unchecked exception because onCreate and onUpgrade
            // cannot throw checked ones; it propagates out of the database open that triggered it.
            throw new IllegalStateException(e);
        }
        // users of a department; no entity maps it (read by joins)
        database.execSQL("CREATE TABLE IF NOT EXISTS t_m_dept_user (userId INTEGER, deptId INTEGER)");
        // the built-in home cards (no app behind them): the default apps' "0" entry names them by id
        for (Object[] card : BUILT_IN_CARDS) {
            // Each card fills the two placeholders, comId and name, and every other column is set
            // to 0. INSERT OR IGNORE skips a row that would break a uniqueness constraint instead
            // of failing, so running this again on upgrade does not stop on cards already present.
            database.execSQL("INSERT OR IGNORE INTO tbl_Component (comId, name, appId, type, height, sort, state, fixed,"
                    + " verticalToutchEvent) VALUES (?, ?, 0, 0, 0, 0, 0, 0, 0)", card);
        }
    }

    // news banner, messages, the user's apps, network state, favourites, recommended apps, bottom
    // bar, shortcuts, others
    private static final Object[][] BUILT_IN_CARDS = {
            {1, "新闻"}, {2, "消息"}, {3, "我的应用"}, {4, "网络状态"}, {5, "我的收藏"}, {6, "推荐应用"},
            {8, "底部导航"}, {9, "快捷功能"}, {10, "其他"}
    };

    // The helper is shared by the whole app, so a screen's close() leaves it open.
    @Override
    public void close() {
    }

    /**
     * Suppresses the warning for the final cast. The map is keyed by class, so the stored DAO's
     * entity type matches T, but ID comes only from the caller's declared return type and is never
     * checked.
     */
    @SuppressWarnings("unchecked")
    private synchronized <T, ID> Dao<T, ID> dao(Class<T> table) throws SQLException {
        // Because the method is synchronized, two threads asking for the same class at once cannot
        // both create and store a DAO.
        Dao<?, ?> dao = daos.get(table);
        if (dao == null) {
            // This is ORMLite's own getDao; its SQLException passes straight to the caller, and
            // nothing is cached on failure.
            dao = getDao(table);
            daos.put(table, dao);
        }
        return (Dao<T, ID>) dao;
    }

    /**
     * The getters below only name the entity and its id type; that id type must match the entity's
     * id field for the ...ById calls to work.
     */
    public Dao<User, Long> getUserDao() throws SQLException {
        return dao(User.class);
    }

    public Dao<Friend, Long> getFriendDao() throws SQLException {
        return dao(Friend.class);
    }

    public Dao<Group, Long> getGroupDao() throws SQLException {
        return dao(Group.class);
    }

    public Dao<UserComponent, Long> getUserComponentDao() throws SQLException {
        return dao(UserComponent.class);
    }

    public Dao<Department, Long> getDepartmentDao() throws SQLException {
        return dao(Department.class);
    }

    /**
     * MicroApp and CacheApp have separate tables and DAOs even though CacheApp extends MicroApp; a
     * row saved through one is not seen through the other.
     */
    public Dao<MicroApp, Long> getMicroAppDao() throws SQLException {
        return dao(MicroApp.class);
    }

    public Dao<CacheApp, Long> getCacheAppDao() throws SQLException {
        return dao(CacheApp.class);
    }

    public Dao<AppCategory, Long> getAppCategoryDao() throws SQLException {
        return dao(AppCategory.class);
    }

    public Dao<SecondCategory, Long> getSecondCategoryDao() throws SQLException {
        return dao(SecondCategory.class);
    }

    public Dao<UpdateApp, Long> getUpdateAppDao() throws SQLException {
        return dao(UpdateApp.class);
    }

    public Dao<CollectApp, Long> getCollectAppDao() throws SQLException {
        return dao(CollectApp.class);
    }

    public Dao<UserMicroApp, Long> getUserMicroAppDao() throws SQLException {
        return dao(UserMicroApp.class);
    }

    /**
     * Cluster is keyed by a String id, unlike most tables here.
     */
    public Dao<Cluster, String> getClusterDao() throws SQLException {
        return dao(Cluster.class);
    }

    public Dao<Component, Long> getComponentDao() throws SQLException {
        return dao(Component.class);
    }

    public Dao<ComponetApp, String> getComAppDao() throws SQLException {
        return dao(ComponetApp.class);
    }

    public Dao<RightFunction, String> getRightFunctionDao() throws SQLException {
        return dao(RightFunction.class);
    }

    public Dao<ShortFunctionBar, Long> getShortFunctionBarDao() throws SQLException {
        return dao(ShortFunctionBar.class);
    }

    public Dao<HomePageArticle, Long> getHomePageArticleDao() throws SQLException {
        return dao(HomePageArticle.class);
    }

    public Dao<Article, Long> getArticleDao() throws SQLException {
        return dao(Article.class);
    }

    public Dao<NavigationRss, Long> getNavRssDao() throws SQLException {
        return dao(NavigationRss.class);
    }

    // The id is really a String ("<navId>_..."): use createOrUpdate/delete, not the ...ById calls.
    public Dao<RssOption, Long> getRssOptionDao() throws SQLException {
        return dao(RssOption.class);
    }

    public Dao<ScienceArticle, Long> getScienceArticleDao() throws SQLException {
        return dao(ScienceArticle.class);
    }

    public Dao<ScienceNavigationRss, Long> getScienceNavRssDao() throws SQLException {
        return dao(ScienceNavigationRss.class);
    }

    // The id is really a String ("<navId>_..."): use createOrUpdate/delete, not the ...ById calls.
    public Dao<ScienceRssOption, Long> getScienceRssOptionDao() throws SQLException {
        return dao(ScienceRssOption.class);
    }

    public Dao<ScienceSiteCategory, Long> getScienceSiteCategoryDao() throws SQLException {
        return dao(ScienceSiteCategory.class);
    }

    /**
     * Chat and the message, file-state and album DAOs below are keyed by String ids.
     */
    public Dao<Chat, String> getChatDao() throws SQLException {
        return dao(Chat.class);
    }

    public Dao<Conversation, Long> getConversationDao() throws SQLException {
        return dao(Conversation.class);
    }

    public Dao<PushMessage, String> getPushDao() throws SQLException {
        return dao(PushMessage.class);
    }

    public Dao<ClusterMember, Long> getClusterMemberDao() throws SQLException {
        return dao(ClusterMember.class);
    }

    public Dao<GroupSendMessage, String> getGroupMsgDao() throws SQLException {
        return dao(GroupSendMessage.class);
    }

    public Dao<FileState, String> getFileStateDao() throws SQLException {
        return dao(FileState.class);
    }

    public Dao<AlbumPicture, String> getAlbumPictureDao() throws SQLException {
        return dao(AlbumPicture.class);
    }

    public Dao<GroupAlbum, String> getGroupAlbumDao() throws SQLException {
        return dao(GroupAlbum.class);
    }
}
