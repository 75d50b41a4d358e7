/*
 * Holds every server address as a public static string that other code reads directly. The static
 * initializer fills the addresses from a fixed base. init() later rebuilds them all from the
 * stored setting or the resource, and also sets CHAT_PORT. Both paths end in the private
 * init(String), which trims a trailing slash, derives CHAT_HOST and appends a fixed /mobile/….mo
 * path to the base for each address. The switch fields sit alongside but are never touched in this
 * class.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.minonix.iportal.R;

/**
 * Server addresses and per-site switches. Every address is built from one base address: the
 * persistent setting {@link #SERVER_URL_KEY}, else the string resource {@code server_url}.
 */
public class Urls {

    /** Persistent setting holding the portal's base address, e.g. http://host:port */
    public static final String SERVER_URL_KEY = "server_url";
    /** Persistent setting holding the chat server's port; the chat host is the portal's host. */
    public static final String CHAT_PORT_KEY = "chat_port";

    // per-site switches; the defaults show the general screens
    public static int TargetType = 0;
    /**
     * MustLogin, SendMsg and NeedMsg default to 1, IndexCardType to 2 and the rest to 0. None is
     * read or changed inside this class, and as public non-final statics they can be overwritten
     * by any caller for the life of the process.
     */
    public static int MustLogin = 1;
    public static int AppBadge = 0;
    public static int HasInitBar = 0;
    public static int IndexCardType = 2;
    public static int NanWaiTeacher = 0;
    public static int IsUseDialogStyleLogin = 0;
    public static int IndexType = 0;
    public static int SendMsg = 1;
    public static int NeedMsg = 1;
    public static int SetCommponet = 0;
    public static int NewsType = 0;
    public static int GalleryStyle = 0;
    public static int IndexSearchType = 0;
    public static int IndexBarType = 0;
    public static int AppSetCom = 0;
    public static int ShowRightAdd = 0;
    public static int ShowHeadPhoto = 0;
    public static int RecommendAndRank = 0;
    public static int RemoveAddFriend = 0;

    /**
     * URL_APP_STORE, URL_MAKE_SERVER and URL_PUB_SERVER always hold the same base after
     * init(String). Every address below is built from URL_APP_STORE alone, so changing the other
     * two afterwards alters no address here.
     */
    public static String URL_APP_STORE;
    public static String URL_MAKE_SERVER;
    public static String URL_PUB_SERVER;
    public static String CHAT_HOST;
    /**
     * Stays 5222 until init() reads a port from the setting or the resource; init(String), the
     * path the static initializer takes, never changes it.
     */
    public static int CHAT_PORT = 5222;
    /**
     * These address fields are filled during class initialization and are all overwritten by each
     * init(); a string copied out earlier keeps the old address.
     */
    public static String AddFriend_URL;
    public static String AddUserRemark_URL;
    public static String Add_Favorite_Article_URL;
    public static String AddUserSelfDefinAttribute_URL;
    public static String Anony_DefaultApp_Init_Bottom_Bar;
    public static String APP_ABOUT_US_URL;
    public static String APP_HELP_URL;
    public static String APP_SHARE_URL;
    public static String APP_VALID_CODE_URL;
    public static String ArticlesByColumnId_URL;
    public static String Byau_Delete_Photo;
    public static String Change_Psw_URL;
    public static String Check_Friend_By_Id_URL;
    public static String CheckBlack_URL;
    public static String CheckForUpdate_App_URL;
    public static String Component_App_AnonymousApp_URL;
    public static String Component_App_URL;
    public static String CreateFeedBack_URL;
    public static String Default_HomePageArticle_URL;
    public static String DELETE_MSG_URL;
    public static String DELETE_SESSION_URL;
    public static String DeleteFriend_URL;
    public static String Delete_Favorite_Article_URL;
    public static String DeleteSelfDefinAttributeType_URL;
    public static String DeleteUserDevice_URL;
    public static String DOWNLOAD_URL;
    public static String EditLoginInfo_URL;
    public static String ExchangeWareUrl;
    public static String FavoriteContacts_URL;
    public static String FetchPerChannel_URL;
    public static String GET_CLIENT_CONFIG_URL;
    public static String Get_Default_App_Anony_URL;
    public static String Get_Default_App_URL;
    public static String GET_EMAIL_WARN_URL;
    public static String GET_MESSAGE_BOX_URL;
    public static String GET_MSG_CONFIG;
    public static String GROUP_CREATE_ALBUM_URL;
    public static String GROUP_CREATE_NOTICE_URL;
    public static String GROUP_DELETE_ALBUM_URL;
    public static String GROUP_DELETE_ALBUM_PHOTO_URL;
    public static String GROUP_DELETE_NOTICE_URL;
    public static String GROUP_QUERY_ALBUM_PHOTO_URL;
    public static String GROUP_QUERY_ALBUM_URL;
    public static String GROUP_QUERY_FILE_LIST_URL;
    public static String GROUP_QUERY_NOTICE_DETAIL_URL;
    public static String GROUP_QUERY_NOTICE_LIST_URL;
    public static String GROUP_QUERY_NOTICE_READ_URL;
    public static String GROUP_UPLOAD_ALBUM_PHOTO_URL;
    public static String GroupSend_URL;
    /**
     * Holds an address like its neighbours, whatever the name suggests.
     */
    public static String Header_Show_Weather_Days;
    public static String Jluzh_Change_Password;
    public static String LOAD_USER_URL;
    public static String LOGIN_URL;
    public static String LuasFindPassWord_URL;
    public static String Move_Friend_From_Blacklist;
    public static String NewIndexSearch_URL;
    public static String MoveFriend_URL;
    public static String MSG_FILE_CHECK_URL;
    public static String MSG_FILE_SECOND_UPLOAD_URL;
    public static String MSG_FILE_UPLOAD_URL;
    public static String ObtainIntegralUrl;
    public static String Other_Anony_App;
    public static String Other_User_App;
    public static String Query_AppDetails_URL;
    public static String Query_App_Category_URL;
    public static String Query_Favorite_Article_URL;
    public static String Query_Apps_Like_Anony_URL;
    public static String Query_Apps_Like_URL;
    public static String Query_Index_App_Anony_URL;
    public static String Query_Index_App_URL;
    public static String PUSH_FEEDBACK_URL;
    public static String QUERY_CLUSTER_URL;
    public static String QUERY_FRIEND_URL;
    public static String QUERY_MSG_LIST_URL;
    public static String QUERY_SESSION_URL;
    public static String QueryAllSiteAndColumnUrl;
    public static String QueryAllWaresInfoUrl;
    public static String QueryBrowsingHistory;
    public static String QueryIntegralDetailUrl;
    public static String QueryContact_URL;
    public static String QueryOrgUser_URL;
    public static String QueryOrgContact_URL;
    public static String QueryUserDevice_URL;
    public static String QueryUserIntegralUrl;
    public static String QueryUserSubUrl;
    public static String RecentContacts_URL;
    public static String Recommond_Anony_App;
    public static String Recommond_User_App;
    public static String RemoteContactSearch;
    public static String RoleDepartment_URL;
    public static String SAVE_EMAIL_WARN_URL;
    public static String Save_Vistit_Statistic_URL;
    public static String SaveErrorLog_URL;
    public static String SaveUserSubUrl;
    public static String SEARCH_ARTICLE_URL;
    public static String SearchFriendUser_URL;
    public static String SET_IS_RECEIVE_PUSH_MSG_URL;
    public static String SET_ONLY_RECEIVE_FRIEND_MSG_URL;
    public static String SET_PUSH_IS_VOICE_ALERT_URL;
    public static String SET_SESSION_READ_URL;
    public static String ShowNormalHeader_Url;
    public static String Suda_BindOrCancel_User_Phone_URL;
    public static String Suda_Change_Psw_URL;
    public static String Suda_Recommend_Rank_URL;
    public static String Suda_Send_ValidateCode_URL;
    public static String SudaScienceQueryNonGlobalSiteId;
    public static String UnDealtUrl;
    public static String Update_Friend_By_Id_URL;
    public static String User_DefaultApp_Init_Bottom_Bar;
    public static String WifiUserInfo_URL;

    static {
        // Runs once, when the class is first used, so every address is non-null before init() has
        // a context to read settings from.
        init("http://127.0.0.1:8080");
    }

    /** Reads the base-address setting and builds every address from it. */
    public static void init() {
        // Without a context nothing changes: the addresses from the static initializer or from the
        // last successful init() stay in place.
        Context context = SeuMobileUtil.getContext();
        if (context == null) {
            return;
        }
        PreferenceUtil pref = PreferenceUtil.getInstance(context);
        // A non-empty stored base wins over R.string.server_url; an empty one falls back to the
        // resource.
        String base = pref.queryPersistSysString(SERVER_URL_KEY);
        // Precondition: queryPersistSysString must not return null, since length() is called on
        // its result without a check.
        if (base.length() == 0) {
            base = context.getString(R.string.server_url);
        }
        String chatPort = pref.queryPersistSysString(CHAT_PORT_KEY);
        if (chatPort.length() == 0) {
            chatPort = context.getString(R.string.chat_port);
        }
        // A non-numeric port throws NumberFormatException here, before init(base), so CHAT_PORT
        // and every address keep their previous values.
        CHAT_PORT = Integer.parseInt(chatPort);
        // Nothing here watches the settings, so call init() again after either of them changes.
        init(base);
    }

    private static void init(String base) {
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        // The three base fields must be set before the addresses, which are all built from
        // URL_APP_STORE.
        URL_APP_STORE = base;
        URL_MAKE_SERVER = base;
        URL_PUB_SERVER = base;
        CHAT_HOST = android.net.Uri.parse(base).getHost();
        AddFriend_URL = URL_APP_STORE + "/mobile/addFriend.mo";
        AddUserRemark_URL = URL_APP_STORE + "/mobile/addUserRemark.mo";
        Add_Favorite_Article_URL = URL_APP_STORE + "/mobile/addFavoriteArticle.mo";
        AddUserSelfDefinAttribute_URL = URL_APP_STORE + "/mobile/addUserSelfDefinAttribute.mo";
        Anony_DefaultApp_Init_Bottom_Bar = URL_APP_STORE + "/mobile/anonyDefaultAppInitBottomBar.mo";
        APP_ABOUT_US_URL = URL_APP_STORE + "/mobile/appAboutUs.mo";
        APP_HELP_URL = URL_APP_STORE + "/mobile/appHelp.mo";
        APP_SHARE_URL = URL_APP_STORE + "/mobile/appShare.mo";
        APP_VALID_CODE_URL = URL_APP_STORE + "/mobile/appValidCode.mo";
        ArticlesByColumnId_URL = URL_APP_STORE + "/mobile/articlesByColumnId.mo";
        Byau_Delete_Photo = URL_APP_STORE + "/mobile/byauDeletePhoto.mo";
        Change_Psw_URL = URL_APP_STORE + "/mobile/changePsw.mo";
        Check_Friend_By_Id_URL = URL_APP_STORE + "/mobile/checkFriendById.mo";
        CheckBlack_URL = URL_APP_STORE + "/mobile/checkBlack.mo";
        CheckForUpdate_App_URL = URL_APP_STORE + "/mobile/checkForUpdateApp.mo";
        Component_App_AnonymousApp_URL = URL_APP_STORE + "/mobile/componentAppAnonymousApp.mo";
        Component_App_URL = URL_APP_STORE + "/mobile/componentApp.mo";
        CreateFeedBack_URL = URL_APP_STORE + "/mobile/createFeedBack.mo";
        Default_HomePageArticle_URL = URL_APP_STORE + "/mobile/defaultHomePageArticle.mo";
        DELETE_MSG_URL = URL_APP_STORE + "/mobile/deleteMsg.mo";
        DELETE_SESSION_URL = URL_APP_STORE + "/mobile/deleteSession.mo";
        DeleteFriend_URL = URL_APP_STORE + "/mobile/deleteFriend.mo";
        Delete_Favorite_Article_URL = URL_APP_STORE + "/mobile/deleteFavoriteArticle.mo";
        DeleteSelfDefinAttributeType_URL = URL_APP_STORE + "/mobile/deleteSelfDefinAttributeType.mo";
        DeleteUserDevice_URL = URL_APP_STORE + "/mobile/deleteUserDevice.mo";
        DOWNLOAD_URL = URL_APP_STORE + "/mobile/download.mo";
        EditLoginInfo_URL = URL_APP_STORE + "/mobile/editLoginInfo.mo";
        ExchangeWareUrl = URL_APP_STORE + "/mobile/exchangeWare.mo";
        FavoriteContacts_URL = URL_APP_STORE + "/mobile/favoriteContacts.mo";
        FetchPerChannel_URL = URL_APP_STORE + "/mobile/fetchPerChannel.mo";
        GET_CLIENT_CONFIG_URL = URL_APP_STORE + "/mobile/getClientConfig.mo";
        Get_Default_App_Anony_URL = URL_APP_STORE + "/mobile/getDefaultAppAnony.mo";
        Get_Default_App_URL = URL_APP_STORE + "/mobile/getDefaultApp.mo";
        GET_EMAIL_WARN_URL = URL_APP_STORE + "/mobile/getEmailWarn.mo";
        GET_MESSAGE_BOX_URL = URL_APP_STORE + "/mobile/getMessageBox.mo";
        GET_MSG_CONFIG = URL_APP_STORE + "/mobile/getMsgConfig.mo";
        GROUP_CREATE_ALBUM_URL = URL_APP_STORE + "/mobile/groupCreateAlbum.mo";
        GROUP_CREATE_NOTICE_URL = URL_APP_STORE + "/mobile/groupCreateNotice.mo";
        GROUP_DELETE_ALBUM_URL = URL_APP_STORE + "/mobile/groupDeleteAlbum.mo";
        GROUP_DELETE_ALBUM_PHOTO_URL = URL_APP_STORE + "/mobile/groupDeleteAlbumPhoto.mo";
        GROUP_DELETE_NOTICE_URL = URL_APP_STORE + "/mobile/groupDeleteNotice.mo";
        GROUP_QUERY_ALBUM_PHOTO_URL = URL_APP_STORE + "/mobile/groupQueryAlbumPhoto.mo";
        GROUP_QUERY_ALBUM_URL = URL_APP_STORE + "/mobile/groupQueryAlbum.mo";
        GROUP_QUERY_FILE_LIST_URL = URL_APP_STORE + "/mobile/groupQueryFileList.mo";
        GROUP_QUERY_NOTICE_DETAIL_URL = URL_APP_STORE + "/mobile/groupQueryNoticeDetail.mo";
        GROUP_QUERY_NOTICE_LIST_URL = URL_APP_STORE + "/mobile/groupQueryNoticeList.mo";
        GROUP_QUERY_NOTICE_READ_URL = URL_APP_STORE + "/mobile/groupQueryNoticeRead.mo";
        GROUP_UPLOAD_ALBUM_PHOTO_URL = URL_APP_STORE + "/mobile/groupUploadAlbumPhoto.mo";
        GroupSend_URL = URL_APP_STORE + "/mobile/groupSend.mo";
        Header_Show_Weather_Days = URL_APP_STORE + "/mobile/headerShowWeatherDays.mo";
        Jluzh_Change_Password = URL_APP_STORE + "/mobile/jluzhChangePassword.mo";
        LOAD_USER_URL = URL_APP_STORE + "/mobile/loadUser.mo";
        LOGIN_URL = URL_APP_STORE + "/mobile/login.mo";
        LuasFindPassWord_URL = URL_APP_STORE + "/mobile/luasFindPassWord.mo";
        Move_Friend_From_Blacklist = URL_APP_STORE + "/mobile/moveFriendFromBlacklist.mo";
        MoveFriend_URL = URL_APP_STORE + "/mobile/moveFriend.mo";
        // This line is out of declaration order. Order here does not matter, because each line
        // reads only URL_APP_STORE.
        NewIndexSearch_URL = URL_APP_STORE + "/mobile/newIndexSearch.mo";
        MSG_FILE_CHECK_URL = URL_APP_STORE + "/mobile/msgFileCheck.mo";
        MSG_FILE_SECOND_UPLOAD_URL = URL_APP_STORE + "/mobile/msgFileSecondUpload.mo";
        MSG_FILE_UPLOAD_URL = URL_APP_STORE + "/mobile/msgFileUpload.mo";
        ObtainIntegralUrl = URL_APP_STORE + "/mobile/obtainIntegral.mo";
        Other_Anony_App = URL_APP_STORE + "/mobile/otherAnonyApp.mo";
        Other_User_App = URL_APP_STORE + "/mobile/otherUserApp.mo";
        Query_AppDetails_URL = URL_APP_STORE + "/mobile/queryAppDetails.mo";
        Query_App_Category_URL = URL_APP_STORE + "/mobile/queryAppCategory.mo";
        Query_Favorite_Article_URL = URL_APP_STORE + "/mobile/queryFavoriteArticle.mo";
        Query_Apps_Like_Anony_URL = URL_APP_STORE + "/mobile/queryAppsLikeAnony.mo";
        Query_Apps_Like_URL = URL_APP_STORE + "/mobile/queryAppsLike.mo";
        Query_Index_App_Anony_URL = URL_APP_STORE + "/mobile/queryIndexAppAnony.mo";
        Query_Index_App_URL = URL_APP_STORE + "/mobile/queryIndexApp.mo";
        PUSH_FEEDBACK_URL = URL_APP_STORE + "/mobile/pushFeedback.mo";
        QUERY_CLUSTER_URL = URL_APP_STORE + "/mobile/queryCluster.mo";
        QUERY_FRIEND_URL = URL_APP_STORE + "/mobile/queryFriend.mo";
        QUERY_MSG_LIST_URL = URL_APP_STORE + "/mobile/queryMsgList.mo";
        QUERY_SESSION_URL = URL_APP_STORE + "/mobile/querySession.mo";
        QueryAllSiteAndColumnUrl = URL_APP_STORE + "/mobile/queryAllSiteAndColumn.mo";
        QueryAllWaresInfoUrl = URL_APP_STORE + "/mobile/queryAllWaresInfo.mo";
        QueryBrowsingHistory = URL_APP_STORE + "/mobile/queryBrowsingHistory.mo";
        QueryIntegralDetailUrl = URL_APP_STORE + "/mobile/queryIntegralDetail.mo";
        QueryContact_URL = URL_APP_STORE + "/mobile/queryContact.mo";
        QueryOrgUser_URL = URL_APP_STORE + "/mobile/queryOrgUser.mo";
        QueryOrgContact_URL = URL_APP_STORE + "/mobile/queryOrgContact.mo";
        QueryUserDevice_URL = URL_APP_STORE + "/mobile/queryUserDevice.mo";
        QueryUserIntegralUrl = URL_APP_STORE + "/mobile/queryUserIntegral.mo";
        QueryUserSubUrl = URL_APP_STORE + "/mobile/queryUserSub.mo";
        RecentContacts_URL = URL_APP_STORE + "/mobile/recentContacts.mo";
        Recommond_Anony_App = URL_APP_STORE + "/mobile/recommondAnonyApp.mo";
        Recommond_User_App = URL_APP_STORE + "/mobile/recommondUserApp.mo";
        RemoteContactSearch = URL_APP_STORE + "/mobile/remoteContactSearch.mo";
        RoleDepartment_URL = URL_APP_STORE + "/mobile/roleDepartment.mo";
        SAVE_EMAIL_WARN_URL = URL_APP_STORE + "/mobile/saveEmailWarn.mo";
        Save_Vistit_Statistic_URL = URL_APP_STORE + "/mobile/saveVistitStatistic.mo";
        SaveErrorLog_URL = URL_APP_STORE + "/mobile/saveErrorLog.mo";
        SaveUserSubUrl = URL_APP_STORE + "/mobile/saveUserSub.mo";
        SEARCH_ARTICLE_URL = URL_APP_STORE + "/mobile/searchArticle.mo";
        SearchFriendUser_URL = URL_APP_STORE + "/mobile/searchFriendUser.mo";
        SET_IS_RECEIVE_PUSH_MSG_URL = URL_APP_STORE + "/mobile/setIsReceivePushMsg.mo";
        SET_ONLY_RECEIVE_FRIEND_MSG_URL = URL_APP_STORE + "/mobile/setOnlyReceiveFriendMsg.mo";
        SET_PUSH_IS_VOICE_ALERT_URL = URL_APP_STORE + "/mobile/setPushIsVoiceAlert.mo";
        SET_SESSION_READ_URL = URL_APP_STORE + "/mobile/setSessionRead.mo";
        ShowNormalHeader_Url = URL_APP_STORE + "/mobile/showNormalHeader.mo";
        Suda_BindOrCancel_User_Phone_URL = URL_APP_STORE + "/mobile/sudaBindOrCancelUserPhone.mo";
        Suda_Change_Psw_URL = URL_APP_STORE + "/mobile/sudaChangePsw.mo";
        Suda_Recommend_Rank_URL = URL_APP_STORE + "/mobile/sudaRecommendRank.mo";
        Suda_Send_ValidateCode_URL = URL_APP_STORE + "/mobile/sudaSendValidateCode.mo";
        SudaScienceQueryNonGlobalSiteId = URL_APP_STORE + "/mobile/sudaScienceQueryNonGlobalSiteId.mo";
        UnDealtUrl = URL_APP_STORE + "/mobile/unDealt.mo";
        Update_Friend_By_Id_URL = URL_APP_STORE + "/mobile/updateFriendById.mo";
        User_DefaultApp_Init_Bottom_Bar = URL_APP_STORE + "/mobile/userDefaultAppInitBottomBar.mo";
        // Any new address field needs its own line in this method, or it stays null even after
        // init(); nothing assigns the fields in bulk.
        WifiUserInfo_URL = URL_APP_STORE + "/mobile/wifiUserInfo.mo";
    }
}
