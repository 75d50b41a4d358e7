/*
 * Covers the settings screen's senior clean of micro apps, the picture window that answers a web
 * page through a JS callback, and the article image pager. Micro app rows are written directly to
 * the local database through DBHelper's DAOs, and the test then checks that the clean empties both
 * the list and the user table. The JS tests register a callback with ParameterPipe and pass its
 * key as the "jsKey" extra; the window's answer lands in a local list. One test drives the clean
 * screen's lifecycle by hand to check its EventBus registration.
 */
package com.minonix.iportal.mine;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppHost;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UserMicroApp;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.news.ArticleDetailActivity;
import com.minonix.iportal.publication.SelectArticlePicWindow;
import com.minonix.iportal.service.js.JsCall;
import com.minonix.iportal.service.js.ParameterPipe;
import com.minonix.iportal.util.SeuLogUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Senior clean of micro apps, the page picture window, the article pager. */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @Test
    public void seniorCleanRemovesAllMicroApps() throws Exception {
        AppHost.login("zhangsan", "123456");
        DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        // Each number is used both as the app id and as the user row's app version id, and each
        // user row belongs to user 1.
        for (long appId : new long[]{901, 902}) {
            MicroApp app = new MicroApp();
            app.setAppId(appId);
            app.setAppName("应用" + appId);
            db.getMicroAppDao().createOrUpdate(app);
            UserMicroApp mine = new UserMicroApp();
            mine.setUserId(1);
            mine.setAppVersionId(appId);
            db.getUserMicroAppDao().create(mine);
        }
        SeuLogUtil.setLogDebug(RuntimeEnvironment.getApplication(), true);
        Activity setting = host.launch(SettingActivity.class);
        setting.findViewById(R.id.senior_clean).performClick();
        // next returns the activity the click started, within 2000 ms.
        Activity clean = host.next(setting, 2000);
        assertTrue(clean instanceof SeniorCleanActivity);
        RecyclerView list = clean.findViewById(R.id.micro_app_recyclerview);
        // One row per seeded app.
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 2, 2000));
        assertTrue(AppHost.describe(clean).contains("[应用901]"));

        clean.findViewById(R.id.choose).performClick();
        // The choose action must reveal the delete button before it can be clicked.
        assertEquals(View.VISIBLE, clean.findViewById(R.id.delete).getVisibility());
        clean.findViewById(R.id.delete).performClick();
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 0, 2000));
        // Checking the DAO shows the delete reached the user micro app table, not only the list.
        assertEquals(0, db.getUserMicroAppDao().queryForEq("userId", 1L).size());
    }

    @Test
    public void seniorCleanComesBackToTheFront() {
        AppHost.login("zhangsan", "123456");
        Activity setting = host.launch(SettingActivity.class);
        setting.findViewById(R.id.senior_clean).performClick();
        // Built by hand from the started intent instead of through host.next, so the test holds
        // the controller and can step the lifecycle.
        ActivityController<SeniorCleanActivity> clean = Robolectric.buildActivity(SeniorCleanActivity.class,
                shadowOf(setting).getNextStartedActivity()).setup();
        // another screen over it, then back
        clean.pause().stop().restart().start().resume();
        // The activity must still be registered after a stop and restart, and unregistered after
        // destroy, so the bus no longer refers to it.
        assertTrue(EventBus.getDefault().isRegistered(clean.get()));
        clean.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(clean.get()));
    }

    @Test
    public void pagePictureWindowAnswersThePageWithThePickedPicture() throws Exception {
        final List<JsCall.Result> results = new ArrayList<>();
        // putParam stores the callback under a key that the window reads from its jsKey extra;
        // results::add collects the answer.
        String key = ParameterPipe.putParam((JsCall.Callback) results::add);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectArticlePicWindow.class).putExtra("jsKey", key);
        Activity window = host.launch(SelectArticlePicWindow.class, intent);
        window.findViewById(R.id.btn_pick_photo_my).performClick();
        // The pick intent is captured for result, not run, so the test can answer it.
        ShadowActivity.IntentForResult pick = shadowOf(window).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        // A 1024-byte file of zeros in the cache dir is handed back as the picked picture.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[1024]);
        }
        // The window answers synchronously: exactly one result is present right after
        // receiveResult, with no wait.
        shadowOf(window).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(1, results.size());
        JSONObject data = (JSONObject) results.get(0).getData();
        // The answer's pic is a base64 data URL with the gif type prefix, and the window finishes
        // afterwards.
        assertTrue(data.getString("pic").startsWith("data:image/gif;base64,"));
        assertTrue(window.isFinishing());
    }

    @Test
    public void articlePagerOpensTheArticle() {
        Article article = new Article();
        article.setId(77);
        article.setSiteId(3);
        article.setTitle("图片新闻");
        article.setArticleUrl("/news/77.htm");
        // The local name host hides the field, hence this.host for the launch.
        Activity host = this.host.launch(MineActivity.class);
        ViewPager pager = new ViewPager(host);
        // A one-article list; the adapter is fed directly without any network call.
        ImageIndicatorApapter adapter = new ImageIndicatorApapter(host, Collections.singletonList(article));
        pager.setAdapter(adapter);
        // instantiateItem is called directly to get page 0's view without laying out the pager.
        View page = (View) adapter.instantiateItem((View) pager, 0);
        assertEquals("图片新闻", ((TextView) page.findViewById(R.id.index_all_photo_title)).getText().toString());
        page.performClick();
        // Clicking the page starts the article screen with the article's URL and title as extras.
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/news/77.htm", open.getStringExtra("articleUrl"));
        assertEquals("图片新闻", open.getStringExtra("articleTitle"));
    }
}
