/*
 * Runs one keyword as up to three searches at once: contacts, articles and apps. It fills three
 * RecyclerViews from the replies. search clears the lists, shows the loading gif and sets running
 * to the number of requests. Each request's onFinish calls finished, and the last one hides the
 * gif and shows either the results or the no-data image. The generation counter ties every reply
 * to the search that started it. Replies that arrive after a newer search, or after the box is
 * cleared, change nothing.
 */
package com.minonix.iportal.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.ContactUserDetailActivity;
import com.minonix.iportal.news.ArticleDetailActivity;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The global search (Urls.IndexSearchType 0): one keyword searched among the contacts (signed-in
 * users only), the articles and the apps at once; each kind shows its first three results under
 * its header, and its "查看更多" footer opens SingleSearchActivity with all of them. Extra "key"
 * (from the voice search) is searched for at once.
 */
public class IndexSearchActivity extends SudyActivity {
    private EditText searchEt;
    private View deleteAllIv;
    private View scrollView;
    private View noDataView;
    private GifMovieView gifMovieView;

    /**
     * These hold the current keyword's results. artList holds Article objects and appList holds
     * CacheApp objects, cast back when an item is clicked.
     */
    private final ArrayList<SearchSimpleUser> contactList = new ArrayList<>();
    private final ArrayList<Object> artList = new ArrayList<>();
    private final ArrayList<Object> appList = new ArrayList<>();
    private SearchContactAdapter contactAdapter;
    private SearchArticleAdapter articleAdapter;
    private SearchAppAdapter appAdapter;
    // searches of the current keyword still running
    private int running;
    // counts the searches started and the clearings; replies of an older one are ignored
    private int generation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index_search);
        findViewById(R.id.back).setOnClickListener(backListener);
        searchEt = findViewById(R.id.sreach_edit);
        deleteAllIv = findViewById(R.id.delete_all_iv);
        // Clearing the text fires afterTextChanged with an empty box, which resets all results.
        deleteAllIv.setOnClickListener(v -> searchEt.getText().clear());
        scrollView = findViewById(R.id.index_search_scroll);
        noDataView = findViewById(R.id.no_data_iv);
        gifMovieView = findViewById(R.id.empty_gif_view);
        gifMovieView.setMovieResource(R.drawable.iportal_loading);

        contactAdapter = new SearchContactAdapter(this, contactList);
        contactAdapter.setOnItemClickListener(this::openContact);
        articleAdapter = new SearchArticleAdapter(this, artList);
        articleAdapter.setOnItemClickListener(this::openArticle);
        appAdapter = new SearchAppAdapter(this, appList);
        // The cast holds because searchApp adds only CacheApp objects to appList.
        appAdapter.setOnItemClickListener(position ->
                AppCollectUtil.getInstance(this).open((CacheApp) appList.get(position)));
        setList(R.id.contact_recy, contactAdapter);
        setList(R.id.article_recy, articleAdapter);
        setList(R.id.app_recy, appAdapter);

        // Only the keyboard's search action starts a search. Other editor actions return false and
        // keep their default handling.
        searchEt.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(searchEt.getText().toString().trim());
                return true;
            }
            return false;
        });
        searchEt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                if (editable.length() != 0) {
                    deleteAllIv.setVisibility(View.VISIBLE);
                } else {
                    deleteAllIv.setVisibility(View.GONE);
                    // Bumping generation makes the replies and onFinish calls of searches still
                    // running be ignored, so emptying the box mid-search leaves the lists empty.
                    // The gif and no-data image are hidden directly here, because finished will
                    // not run for them.
                    generation++;
                    gifMovieView.setVisibility(View.GONE);
                    noDataView.setVisibility(View.GONE);
                    contactList.clear();
                    artList.clear();
                    appList.clear();
                    notifyLists();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // A keyword passed by the caller is put in the box with the cursor at its end and searched
        // at once, trimmed. A blank keyword only opens the screen.
        String key = getIntent().getStringExtra("key");
        if (key != null && key.trim().length() > 0) {
            searchEt.setText(key);
            searchEt.setSelection(key.length());
            search(key.trim());
        }
    }

    private void setList(int id, RecyclerView.Adapter<?> adapter) {
        RecyclerView recyclerView = findViewById(id);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void notifyLists() {
        contactAdapter.notifyDataSetChanged();
        articleAdapter.notifyDataSetChanged();
        appAdapter.notifyDataSetChanged();
    }

    private void search(String key) {
        // Both callers trim the key first, so blank input lands here and only shows the tip.
        if (key.length() == 0) {
            toast(getString(R.string.tip_contact_search_tip));
            return;
        }
        SoftInputUtil.hideSoftInput(searchEt);
        // The generation moves on before the lists are cleared, so late replies for the previous
        // keyword are dropped rather than mixed into this one.
        generation++;
        contactList.clear();
        artList.clear();
        appList.clear();
        notifyLists();
        noDataView.setVisibility(View.GONE);
        gifMovieView.setVisibility(View.VISIBLE);
        // Only the contact and app adapters are given the keyword; the article adapter gets none.
        contactAdapter.setKeyWord(key);
        appAdapter.setKeyWord(key);
        // A guest gets two searches: the contact search needs a user id and is skipped, and the
        // app search switches to the anonymous URL.
        User user = SeuMobileUtil.getCurrentUser();
        // This is set before any request is posted, because finished counts it down once per
        // request. For a guest, 2 means the article and app searches must both end before results
        // show.
        running = user != null ? 3 : 2;
        if (user != null) {
            searchContact(key, String.valueOf(user.getId()));
        }
        searchArticle(key);
        searchApp(key, user != null);
    }

    /** One search ended: when all have, the sections show, or "nothing found". */
    private void finished() {
        // With running at 3, the first two calls only count down to 2 and then 1. The third
        // reaches 0 and updates the screen.
        if (--running > 0) {
            return;
        }
        gifMovieView.setVisibility(View.GONE);
        // Empty in all three kinds means the no-data image replaces the results. One hit in any
        // kind shows the whole scroll view.
        boolean none = contactList.isEmpty() && artList.isEmpty() && appList.isEmpty();
        noDataView.setVisibility(none ? View.VISIBLE : View.GONE);
        scrollView.setVisibility(none ? View.GONE : View.VISIBLE);
    }

    private void searchContact(String key, String myId) {
        // The generation is captured when the request is posted. The handler compares it with the
        // current one to spot a stale reply.
        final int gen = generation;
        RequestParams params = new RequestParams();
        params.put("keyword", key);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.RemoteContactSearch, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A stale reply still reaches the base handler, but adds nothing to contactList.
                if (gen != generation) {
                    super.onSuccess(statusCode, headers, response);
                    return;
                }
                try {
                    // getString throws JSONException on a missing key, which ends the loop in the
                    // catch. Contacts added before the bad item stay in the list.
                    if (response != null && response.getString("result").equals("1")) {
                        JSONArray array = response.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jo = array.getJSONObject(i);
                            SearchSimpleUser user = new SearchSimpleUser();
                            user.userId = jo.getString("uid");
                            user.userName = jo.getString("uname");
                            user.deptName = jo.getString("oname");
                            // Leaves out the signed-in user, matched by comparing its uid text
                            // with myId.
                            if (!user.userId.equals(myId)) {
                                contactList.add(user);
                            }
                        }
                        // The list is redrawn once after the loop, not once per contact.
                        contactAdapter.notifyDataSetChanged();
                    } else if (response != null) {
                        SeuLogUtil.error(TAG, response.optString("reason"));
                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(e);
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                // Counting down here rather than in onSuccess means a reply whose parsing throws
                // still counts as done. Only a stale generation skips the count.
                if (gen == generation) {
                    finished();
                }
                super.onFinish();
            }
        });
    }

    private void searchArticle(String key) {
        final int gen = generation;
        RequestParams params = new RequestParams();
        // Always the first page, of SettingManager.rowCount articles.
        params.put("pageIndex", 1);
        params.put("rowCount", SettingManager.rowCount);
        params.put("keyword", key);
        SeuHttpClient.getClient().post(Urls.SEARCH_ARTICLE_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (gen != generation) {
                    super.onSuccess(statusCode, headers, response);
                    return;
                }
                try {
                    if (response != null && response.getString("result").equals("1")) {
                        // Articles sit one level deeper than contacts and apps, under
                        // data.articles.
                        JSONArray array = response.getJSONObject("data").getJSONArray("articles");
                        for (int i = 0; i < array.length(); i++) {
                            artList.add(article(array.getJSONObject(i)));
                        }
                        articleAdapter.notifyDataSetChanged();
                    } else if (response != null) {
                        SeuLogUtil.error(TAG, response.optString("reason"));
                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(e);
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                if (gen == generation) {
                    finished();
                }
                super.onFinish();
            }
        });
    }

    /** An article of the search reply, read as SingleSearchActivity reads it. */
    private static Article article(JSONObject jo) throws JSONException {
        Article article = new Article();
        article.setId(Long.parseLong(jo.getString("id")));
        article.setArticleUrl(jo.getString("articleUrl"));
        article.setFrom(jo.getString("from"));
        article.setIconUrls(jo.getString("iconUrls"));
        article.setKeyword(jo.getString("keyword"));
        article.setTitle(new SeuMobileUtil().escapeCharacter(jo.getString("title")));
        article.setPublishTimestamp(Long.parseLong(jo.getString("publishTimestamp")));
        article.setRowId(Long.parseLong(jo.getString("rowId")));
        // Optional keys fall back: no commentState or isNeedConfirm gives 0, and no dateFormat
        // gives yyyy-MM-dd HH:mm.
        article.setCommentState(jo.has("commentState") ? jo.getInt("commentState") : 0);
        article.setCommentNeedConfirm(jo.has("isNeedConfirm") ? jo.getInt("isNeedConfirm") : 0);
        article.setDateFormat(jo.has("dateFormat") ? jo.getString("dateFormat") : "yyyy-MM-dd HH:mm");
        return article;
    }

    private void searchApp(String key, boolean signedIn) {
        final int gen = generation;
        RequestParams params = new RequestParams();
        // A signed-in search is sent with the login to the full app URL. A guest search is sent
        // without it to the anonymous URL.
        params.setNeedLogin(signedIn);
        params.put("name", key);
        SeuHttpClient.getClient().post(signedIn ? Urls.Query_Apps_Like_URL : Urls.Query_Apps_Like_Anony_URL,
                params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (gen != generation) {
                    super.onSuccess(statusCode, headers, response);
                    return;
                }
                try {
                    if (response != null && response.getString("result").equals("1")) {
                        JSONArray array = response.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jo = array.getJSONObject(i);
                            // Each app is parsed before the check, but only apps with canEnter
                            // true are kept. A missing canEnter throws and stops the loop.
                            CacheApp app = JSONObjectUtil.analysisCacheApp(jo);
                            if (jo.getBoolean("canEnter")) {
                                appList.add(app);
                            }
                        }
                        appAdapter.notifyDataSetChanged();
                    } else if (response != null) {
                        SeuLogUtil.error(TAG, response.optString("reason"));
                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(e);
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                if (gen == generation) {
                    finished();
                }
                super.onFinish();
            }
        });
    }

    private void openContact(int position) {
        SearchSimpleUser user = contactList.get(position);
        Intent intent = new Intent(this, ContactUserDetailActivity.class);
        intent.putExtra("fromType", "user");
        intent.putExtra("haveSearchIcon", false);
        intent.putExtra("fromActivity", "IndexSearchActivity");
        intent.putExtra("userName", user.userName);
        // userId is sent as a Long, so it must be numeric text, or Long.valueOf throws.
        intent.putExtra("user", Long.valueOf(user.userId));
        startActivity(intent);
    }

    private void openArticle(int position) {
        // The cast holds because searchArticle adds only Article objects to artList.
        Article article = (Article) artList.get(position);
        Intent intent = new Intent(this, ArticleDetailActivity.class);
        intent.putExtra("articleId", article.getId());
        intent.putExtra("siteId", article.getSiteId());
        intent.putExtra("articleUrl", article.getArticleUrl());
        intent.putExtra("articleTitle", article.getTitle());
        intent.putExtra("commentNeedConfirm", article.getCommentNeedConfirm());
        intent.putExtra("commentState", article.getCommentState());
        startActivity(intent);
    }
}
