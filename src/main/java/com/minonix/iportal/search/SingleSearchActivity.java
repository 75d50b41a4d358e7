/*
 * Second-level search screen opened from the global search, showing contacts, articles or apps
 * depending on the "category" extra ("1", "2" or "3"). It starts with the list passed in the
 * "data" extra and fills the search box with the "key" extra. Pressing the keyboard search action
 * clears the current list and posts a search request for that category. Each response handler
 * fills the shared list, and its onFinish hides the loading GIF and switches between the list and
 * the no-data view. Articles page through load-more using pageIndex. The delete icon clears the
 * box and cancels the request kept in the static serchHandler.
 */
package com.minonix.iportal.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.ContactUserDetailActivity;
import com.minonix.iportal.news.ArticleDetailActivity;
import com.minonix.iportal.pronunciation.BaiduVoiceCustomActivity;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @describe:全局搜索进入的二级页面
 */
public class SingleSearchActivity extends SudyActivity implements OnLoadMoreListener {
    private ImageView backimage;
    /**
     * Trimmed text of the search box, rewritten by the text watcher on every edit; this is the
     * value the keyboard search action sends.
     */
    private String key;
    private LinearLayout noDataIv;
    private GifMovieView gifMovieView;
    private ImageView voiceIv;
    private ImageView deleteAllIv;
    private EditText singleSearchEt;
    private RelativeLayout searchRootLayout;
    private RecyclerView singleCateRecyclerView;
    /**
     * Only "1" (contacts), "2" (articles) and "3" (apps) build an adapter; for any other value
     * every adapter stays null.
     */
    private String category;//搜索的类别
    /**
     * Logged-in user's id as a string, set only for the contact category; searchContact uses it to
     * drop the user's own entry.
     */
    private String myId;
    private Intent intent;
    private String keyWord;//关键字
    private SmartRefreshLayout refreshLayout;
    private List<SearchSimpleUser> contactList;
    private List<Object> artLists;//搜索到的文章
    private SingleSearchArtcileAdapter articleAdapter;
    private SingleSearchContactAdapter contactAdapter;
    private SingleSearchAppAdapter appAdapter;
    private List<Object> appList;//搜索到的应用
    /**
     * App record filled by getDataFromNet: loaded from the local cache by appId, or newly created,
     * then overwritten from the server data.
     */
    private CacheApp testApp;
    /**
     * Set by openOtherTypeApp just before getDataFromNet, which sends it as the request id and
     * uses it for the cache lookup.
     */
    private long appId;

    /**
     * Articles passed in through the intent count as page 1, so the first load-more asks for page
     * 2.
     */
    private int pageIndex = 1;
    private String isSearched;
    /**
     * Static, so one handle is shared by every instance of this screen; each search of any
     * category overwrites it, and the delete icon cancels whichever request is stored last.
     */
    private static RequestHandle serchHandler;

    private DBHelper dbHelper = null;
    private Dao<CacheApp, Long> cAppDao = null;

    /**
     * Lazily fetches the DBHelper singleton on first use and reuses it afterwards.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(SingleSearchActivity.this);
        }
        return dbHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_search);
        // The extras must be read before initView, because initView branches on category and
        // pre-fills keyWord.
        intent = getIntent();
        keyWord = intent.getStringExtra("key");
        category = intent.getStringExtra("category");
        //文章，通讯录，app搜索统计
        Map<String, Object> map = new HashMap<>();
        map.put("className", "SingleSearchActivity");
        map.put("eventId", "singleSearch");
        // Null extras are logged as empty strings so the analytics map never holds null values.
        map.put("keyWord", keyWord != null ? keyWord : "");
        map.put("category", category != null ? category : "");
        map.put("value", "文章，通讯录，app搜索");
        MobclickAgent.onEventObject(SingleSearchActivity.this, "singleSearch", map);
        initView();
    }

    View.OnClickListener backListener = v -> {
        SingleSearchActivity.this.finish();
    };

    /*****
     * 初始化ui
     */
    private void initView() {
        backimage = findViewById(R.id.back);
        backimage.setOnClickListener(backListener);
        searchRootLayout = findViewById(R.id.search_root_layout);
        if (Urls.TargetType == 320) {
            searchRootLayout.setBackgroundResource(R.drawable.index_search_toolbar_jluzh_shape);
        }
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refresh_layout);
        // Pull-to-refresh is never used here; load-more starts off and only the article branch
        // turns it on.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadMore(false);
        noDataIv = (LinearLayout) findViewById(R.id.no_data_iv);
        singleSearchEt = findViewById(R.id.sreach_edit);
        gifMovieView = findViewById(R.id.empty_gif_view);
        gifMovieView.setMovieResource(R.drawable.iportal_loading);
        voiceIv = findViewById(R.id.voice_iv);
        deleteAllIv = findViewById(R.id.delete_all_iv);
        // The delete icon is handled in onClick, which this activity provides.
        deleteAllIv.setOnClickListener(this);
        singleCateRecyclerView = findViewById(R.id.single_cotegory_recy);
        singleCateRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        //设置语音
        voiceIv.setOnClickListener(v -> {
            Intent intent = new Intent(SingleSearchActivity.this, BaiduVoiceCustomActivity.class);
            startActivity(intent);
        });
        //联系人
        if (category.equals("1")) {
            User currentUser = SeuMobileUtil.getCurrentUser();
            if (currentUser == null) {
                SingleSearchActivity.this.finish();
                return;
            } else {
                myId = String.valueOf(currentUser.getId());
            }
            singleSearchEt.setHint("搜索联系人");
            contactList = (List<SearchSimpleUser>) intent.getSerializableExtra("data");
            // A missing "data" extra becomes an empty list, so the later clear, addAll and size
            // calls always have a list to work on.
            if (contactList == null) {
                contactList = new ArrayList<>();
            }
            contactAdapter = new SingleSearchContactAdapter(SingleSearchActivity.this, contactList);
            singleCateRecyclerView.setAdapter(contactAdapter);
            // The watcher is not attached yet, so setText does not fire it; the icon swap that the
            // watcher would do is done here by hand.
            if (keyWord != null && !keyWord.equals("")) {
                singleSearchEt.setText(keyWord);
                voiceIv.setVisibility(View.GONE);
                deleteAllIv.setVisibility(View.VISIBLE);
                contactAdapter.setKeyWord(keyWord);
            }
        } else if (category.equals("2")) {//文章
            // The article list stays hidden until there is data; it is shown at once only when
            // articles were passed in.
            refreshLayout.setVisibility(View.GONE);
            refreshLayout.setEnableLoadMore(true);
            refreshLayout.setOnLoadMoreListener(this);
            singleSearchEt.setHint("搜索相关文章");
            artLists = (List<Object>) intent.getSerializableExtra("data");
            if (artLists == null) {
                artLists = new ArrayList<>();
            } else {
                refreshLayout.setVisibility(View.VISIBLE);
            }
            articleAdapter = new SingleSearchArtcileAdapter(SingleSearchActivity.this, artLists);
            singleCateRecyclerView.setAdapter(articleAdapter);
            if (keyWord != null && !keyWord.equals("")) {
                singleSearchEt.setText(keyWord);
                voiceIv.setVisibility(View.GONE);
                deleteAllIv.setVisibility(View.VISIBLE);
            }
        } else if (category.equals("3")) {//应用
            singleSearchEt.setHint("搜索应用");
            appList = (List<Object>) intent.getSerializableExtra("data");
            if (appList == null) {
                appList = new ArrayList<>();
            }
            appAdapter = new SingleSearchAppAdapter(SingleSearchActivity.this, appList);
            singleCateRecyclerView.setAdapter(appAdapter);
            if (keyWord != null && !keyWord.equals("")) {
                singleSearchEt.setText(keyWord);
                voiceIv.setVisibility(View.GONE);
                deleteAllIv.setVisibility(View.VISIBLE);
                appAdapter.setKeyWord(keyWord);
            }
        }
        // Puts the cursor at the end of the text. key is seeded here because setText ran before
        // the watcher was attached and so did not update key.
        if (keyWord != null) {
            singleSearchEt.setSelection(keyWord.length());
            key = keyWord;
        }

        // Only the search action is consumed (returns true); other editor actions fall through to
        // default handling.
        singleSearchEt.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                SoftInputUtil.hideSoftInput(singleSearchEt);
                gifMovieView.setVisibility(View.VISIBLE);
                // The list is cleared and redrawn before the request so old results vanish while
                // the loading GIF shows; for articles pageIndex goes back to 1 so a new keyword
                // starts at the first page.
                if (category.equals("1")) {
                    contactList.clear();
                    contactAdapter.notifyDataSetChanged();
                    searchContact(key);
                } else if (category.equals("2")) {
                    artLists.clear();
                    articleAdapter.notifyDataSetChanged();
                    pageIndex = 1;
                    searchArticle(key);
                } else if (category.equals("3")) {
                    appList.clear();
                    appAdapter.notifyDataSetChanged();
                    searchApp(key);
                }
                return true;
            }
            return false;
        });
        //添加输入改变监听
        singleSearchEt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                // key is trimmed, but the emptiness check below uses the untrimmed length: for "
                // " the delete icon shows while key is "".
                key = editable.toString().trim();
                if (editable.toString().length() != 0) {
                    voiceIv.setVisibility(View.GONE);
                    deleteAllIv.setVisibility(View.VISIBLE);
                } else {
                    voiceIv.setVisibility(View.VISIBLE);
                    deleteAllIv.setVisibility(View.GONE);
                    noDataIv.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                    gifMovieView.setVisibility(View.GONE);
                    if (category.equals("1")) {//联系人
                        contactList.clear();
                        contactAdapter.notifyDataSetChanged();
                    } else if (category.equals("2")) {//文章
                        artLists.clear();
                        articleAdapter.notifyDataSetChanged();
                    } else if (category.equals("3")) {//应用
                        appList.clear();
                        appAdapter.notifyDataSetChanged();
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        //应用点击事件
        if (appAdapter != null) {
            appAdapter.setOnItemClickListener(position -> {
                // appList is expected to hold only CacheApp items, both from the intent and from
                // searchApp.
                CacheApp cacheApp = (CacheApp) appList.get(position);
                openApp(cacheApp);
            });
        }
        //文章列表点击事件
        if (articleAdapter != null) {
            articleAdapter.setOnItemClickListener(position -> {
                Article article = (Article) artLists.get(position);
                Intent intent1 = new Intent(SingleSearchActivity.this, ArticleDetailActivity.class);
                // 传入文章ID
                intent1.putExtra("articleId", article.getId());
                // 传入站点ID
                intent1.putExtra("siteId", article.getSiteId());
                // 传入文章Url
                intent1.putExtra("articleUrl", article.getArticleUrl());
                // 传入文章标题
                intent1.putExtra("articleTitle", article.getTitle());
                intent1.putExtra("commentNeedConfirm", article.getCommentNeedConfirm());
                intent1.putExtra("commentState", article.getCommentState());
                startActivity(intent1);
            });
        }
        //通讯录列表点击事件
        if (contactAdapter != null) {
            contactAdapter.setOnItemClickListener(position -> {
                SearchSimpleUser user = contactList.get(position);
                Intent intent1 = new Intent(SingleSearchActivity.this, ContactUserDetailActivity.class);
                intent1.putExtra("fromType", "user");
                intent1.putExtra("haveSearchIcon", false);
                intent1.putExtra("fromActivity", "ContactActivity");
                intent1.putExtra("userName", user.userName);
                // userId must be a numeric string; Long.valueOf throws on anything else.
                intent1.putExtra("user", Long.valueOf(user.userId));
                startActivity(intent1);
            });
        }

    }

    /*****
     * 打开应用
     */
    private void openApp(CacheApp cacheApp) {

        // URL and local-HTML apps open in WebAppActivity; every other type goes through
        // openOtherTypeApp.
        if (cacheApp.getType() == MicroApp.AppType_URL
                || cacheApp.getType() == MicroApp.AppType_LocalHtml) {
            Intent intent = new Intent(SingleSearchActivity.this, WebAppActivity.class);
            intent.putExtra("app", cacheApp);
            startActivity(intent);
        } else {
            openOtherTypeApp(cacheApp);
        }
    }

    /**
     * 其它类型应用如何打开
     */
    private void openOtherTypeApp(CacheApp cacheApp) {
        if (cacheApp == null) {
            return;
        }
        JSONObject jo1;
        try {
            // The test version is parsed as JSON. If it has an "id", the app details are fetched
            // from the server before opening; otherwise the app opens directly. A non-JSON value
            // or a non-numeric id is logged and nothing opens.
            jo1 = new JSONObject(cacheApp.getTestVersion());

            // 判断有无id字段
            if (jo1.has("id")) {
                appId = Long.parseLong(jo1.getString("id"));
                getDataFromNet();
            } else {
                AppCollectUtil.getInstance(SingleSearchActivity.this).open(
                        cacheApp);
                appAdapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

    }


    /**
     * 请求网络，加载数据
     */
    private void getDataFromNet() {
        // Posts appId; on success it refreshes the cached app record with the returned data and
        // opens it.
        RequestParams params = new RequestParams();
        params.put("id", appId);
        SeuHttpClient.getClient().post(
                Urls.Query_AppDetails_URL, params,
                new SudyJsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        if (response != null) {
                            try {
                                // A "result" of "1" marks success, and any other value logs
                                // "reason". A missing field throws JSONException, which is logged.
                                if (response.getString("result").equals("1")) {
                                    JSONObject jo = response
                                            .getJSONObject("data");
                                    try {
                                        dbHelper = getHelper();
                                        cAppDao = dbHelper
                                                .getCacheAppDao();
                                        testApp = cAppDao
                                                .queryForId(appId);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        SeuLogUtil.error(e);
                                    }
                                    // If the cache has no row for appId, a fresh CacheApp is
                                    // filled from the response instead.
                                    if (testApp == null) {
                                        testApp = new CacheApp();
                                    }
                                    JSONObjectUtil.setApp(jo, testApp);

                                    AppCollectUtil.getInstance(SingleSearchActivity.this)
                                            .open(testApp);
                                    appAdapter.notifyDataSetChanged();
                                } else {
                                    SeuLogUtil.error(TAG,
                                            response.getString("reason"));
                                }
                            } catch (JSONException e) {
                                SeuLogUtil.error(e);
                            }
                        }
                        // The base handler runs after the response has been handled, whatever the
                        // outcome.
                        super.onSuccess(statusCode, headers, response);
                    }
                });
    }

    /*****
     * 搜索联系人请求
     */
    private void searchContact(final String key) {
        RequestParams params = new RequestParams();
        params.put("keyword", key);
        // Contact search is sent with a login requirement, matching the logged-in check in
        // initView.
        params.setNeedLogin(true);
        serchHandler = SeuHttpClient.getClient().post(
                Urls.RemoteContactSearch, params, new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        if (response != null) {
                            try {
                                if (response.getString("result").equals("1")) {
                                    // Results replace the list, so a response always shows only
                                    // the matches for this key.
                                    SingleSearchActivity.this.contactList.clear();
                                    JSONArray array = response
                                            .getJSONArray("data");
                                    if (array != null) {
                                        List<SearchSimpleUser> searchSimpleUserList = new ArrayList<>();
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject jo = array
                                                    .getJSONObject(i);
                                            String uid = jo.getString("uid");
                                            String uname = jo.getString("uname");
                                            String oname = jo.getString("oname");
                                            SearchSimpleUser searchSimpleUser = new SearchSimpleUser();
                                            searchSimpleUser.userId = uid;
                                            //自己不能看到自己
                                            if (!searchSimpleUser.userId.equals(myId)) {
                                                searchSimpleUser.userName = uname;
                                                searchSimpleUser.deptName = oname;
                                                searchSimpleUserList.add(searchSimpleUser);
                                            }
                                        }
                                        SingleSearchActivity.this.contactList
                                                .addAll(searchSimpleUserList);
                                        // The adapter gets the key that produced these results,
                                        // which may differ from the current box text.
                                        contactAdapter.setKeyWord(key);
                                        contactAdapter.notifyDataSetChanged();
                                    }
                                } else {
                                    SeuLogUtil.error(TAG,
                                            response.getString("reason"));
                                }
                            } catch (JSONException e) {
                                SeuLogUtil.error(e);
                            }
                        }
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFinish() {
                        gifMovieView.setVisibility(View.GONE);
                        if (contactList.size() == 0) {
                            noDataIv.setVisibility(View.VISIBLE);
                            refreshLayout.setVisibility(View.GONE);
                        } else {
                            noDataIv.setVisibility(View.GONE);
                            refreshLayout.setVisibility(View.VISIBLE);
                        }
                        super.onFinish();
                    }
                });
    }


    /*****
     * 搜索文章请求
     */
    private void searchArticle(final String key) {
        // Results are appended to artLists, not replacing it, so load-more pages stack up. A new
        // search clears the list first in the keyboard handler.
        String url = Urls.SEARCH_ARTICLE_URL;
        RequestParams params = new RequestParams();
        // Pages are counted from 1; onLoadMore raises this value and a new search sets it back
        // to 1. rowCount sets the page size.
        params.put("pageIndex", pageIndex);
        params.put("rowCount", SettingManager.rowCount);
        params.put("keyword", key);
        serchHandler = SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            JSONObject jsonObject = response.getJSONObject("data");
                            // 处理文章列表的json
                            JSONArray jsonArray = jsonObject.getJSONArray("articles");
                            List<Article> articleList = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Article article = new Article();
                                JSONObject oneArticleJSON = jsonArray.getJSONObject(i);
                                // 将文章的id 和文章的url 存入
                                article.setId(Long.parseLong(oneArticleJSON.getString("id")));
                                article.setArticleUrl(oneArticleJSON
                                        .getString("articleUrl"));
                                article.setFrom(oneArticleJSON.getString("from"));
                                article.setIconUrls(oneArticleJSON.getString("iconUrls"));
                                String title = oneArticleJSON.getString("title");
                                article.setKeyword(oneArticleJSON.getString("keyword"));
                                // The title is passed through escapeCharacter before display; the
                                // raw title is not stored.
                                article.setTitle(new SeuMobileUtil()
                                        .escapeCharacter(title));
                                article.setPublishTimestamp(Long.parseLong(oneArticleJSON.getString("publishTimestamp")));
                                article.setRowId(Long.parseLong(oneArticleJSON.getString("rowId")));
                                // commentState and isNeedConfirm default to 0 when the server
                                // leaves them out.
                                article.setCommentState(oneArticleJSON.has("commentState") ? oneArticleJSON
                                        .getInt("commentState") : 0);
                                article.setCommentNeedConfirm(oneArticleJSON.has("isNeedConfirm") ? oneArticleJSON
                                        .getInt("isNeedConfirm") : 0);// 是否需要审核
                                if (oneArticleJSON.has("dateFormat")) {
                                    article.setDateFormat(
                                            oneArticleJSON.getString("dateFormat"));
                                } else {
                                    // 设置默认值
                                    article.setDateFormat("yyyy-MM-dd HH:mm");
                                }
                                String iconUrls = article.getIconUrls();
                                //将字符串转换为jsonArr，再依次取出
                                try {
                                    JSONArray jsonArr = new JSONArray(iconUrls);
                                    for (int j = 0; j < jsonArr.length(); j++) {
                                        article.getIconUrlList().add(jsonArr.get(j).toString());
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    SeuLogUtil.error(e);
                                }
                                articleList.add(article);
                            }
                            SingleSearchActivity.this.artLists.addAll(articleList);
                            // Shown here as well, because initView hides the article list when no
                            // articles were passed in.
                            refreshLayout.setVisibility(View.VISIBLE);
                            articleAdapter.notifyDataSetChanged();
                        } else {
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }

                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                gifMovieView.setVisibility(View.GONE);
                // Stops the load-more indicator on every finish, both for new searches and for
                // paging, so it never stays spinning after a failure.
                refreshLayout.finishLoadMore();
                if (artLists.size() == 0) {
                    noDataIv.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                } else {
                    noDataIv.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                }
                super.onFinish();
            }
        });
    }

    /*****
     * 搜索应用请求
     */
    private void searchApp(final String key) {
        RequestParams params = new RequestParams();
        String theUrl = null;
        // Logged-in users query the login-required app URL; anonymous users query the anonymous
        // one without login.
        if (SeuMobileUtil.getCurrentUser() != null) {
            theUrl = Urls.Query_Apps_Like_URL;
            params.setNeedLogin(true);
        } else {
            theUrl = Urls.Query_Apps_Like_Anony_URL;
            params.setNeedLogin(false);
        }
        params.put("name", key);
        serchHandler = SeuHttpClient.getClient().post(theUrl, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            JSONArray jo = response.getJSONArray("data");
                            // This local list hides the field of the same name, which is why the
                            // field is reached through SingleSearchActivity.this.
                            List<CacheApp> appList = new ArrayList<CacheApp>();
                            for (int i = 0; i < jo.length(); i++) {
                                JSONObject jo1 = jo.getJSONObject(i);
                                CacheApp cacheApp = JSONObjectUtil
                                        .analysisCacheApp(jo1);
                                // Only apps whose "canEnter" is true are kept; a missing
                                // "canEnter" throws, and the JSONException handler logs it.
                                if (jo1.getBoolean("canEnter")) {
                                    appList.add(cacheApp);
                                }
                            }
                            SingleSearchActivity.this.appList.clear();
                            if (appList.size() > 0) {
                                SingleSearchActivity.this.appList.addAll(appList);
                            }
                            appAdapter.setKeyWord(key);
                            appAdapter.notifyDataSetChanged();
                        } else {
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                gifMovieView.setVisibility(View.GONE);
                // This appList is the activity field, since the local list exists only inside
                // onSuccess.
                if (appList.size() == 0) {
                    noDataIv.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                } else {
                    noDataIv.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                }
                super.onFinish();
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_all_iv:
                // Clearing the text fires the watcher, which empties the active list.
                // cancel(false) then asks the last search request to stop without interrupting
                // work already running.
                singleSearchEt.getText().clear();
                if (serchHandler != null) {
                    serchHandler.cancel(false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoadMore(RefreshLayout refreshlayout) {
        pageIndex++;
        searchArticle(singleSearchEt.getText().toString().trim());
    }
}
