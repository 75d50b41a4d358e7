/*
 * Walks a group's album screens starting from group chat "1". It covers the new-album dot on the
 * chat's "更多" tab, the album list, an album's photos grouped by day and batch deletion. It also
 * covers creating, renaming and deleting an album, the photo viewer's action sheet, uploading to a
 * chosen album and the local upload queue. Albums and photos are seeded on the server with
 * GroupScreens.album and read back with GroupScreens.photos. albums and open navigate from chat to
 * list to album, while days, day and waiting count what the list views show. Results of activities
 * started for a result are handed back by hand through receiveResult, using the intent peeked from
 * the starting activity.
 */
package com.minonix.iportal.msg;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppHost;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.ClusterAlbum;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.msg.album.DialogClusterAlbumActivity;
import com.minonix.iportal.msg.album.DialogClusterAlbumAddActivity;
import com.minonix.iportal.msg.album.DialogClusterAlbumPictureActivity;
import com.minonix.iportal.msg.album.DialogClusterAlbumUploadActivity;
import com.minonix.iportal.msg.album.DialogClusterAlbumUploadListActivity;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogClusterAlbumListActivity;
import com.minonix.iportal.msg.dialog.DialogSavePicActivity;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ReflectUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A group's albums. */
@RunWith(RobolectricTestRunner.class)
public class GroupAlbumTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        GroupScreens.login("zhangsan", "123456");
    }

    @After
    public void tearDown() {
        // Closes the host's activities and disconnects the shared XMPPManager singleton, so no
        // connection outlives the test.
        host.close();
        XMPPManager.getInstance().disconnect();
    }

    /** The group's album list, reached from the chat's "more" tab. */
    private DialogClusterAlbumListActivity albums(String subject) {
        // Opens the chat and clicks "更多" in the bar holding the chat tab, then the album entry. It
        // waits up to 5 s until the list's description contains the subject in brackets.
        DialogClusterActivity chat = GroupScreens.open(host, "1", "计算机学院群");
        MsgTestData.click((View) chat.findViewById(R.id.cluster_tab_chat).getParent(), "更多");
        chat.findViewById(R.id.msg_group_other_album_layout).performClick();
        DialogClusterAlbumListActivity list = (DialogClusterAlbumListActivity) host.next(chat, 2000);
        assertTrue(AppHost.waitFor(() -> AppHost.describe(list).contains("[" + subject + "]"), 5000));
        return list;
    }

    /** An album's photos, opened from the album list. */
    private DialogClusterAlbumActivity open(DialogClusterAlbumListActivity list, String subject) {
        ListView rows = list.findViewById(R.id.group_album_listview);
        GroupScreens.layout(list);
        // The text found is an inner view; the loop climbs to the ListView's direct child, because
        // performItemClick needs that row view and its position.
        View row = MsgTestData.findText(rows, subject);
        while (row.getParent() != rows) {
            row = (View) row.getParent();
        }
        rows.performItemClick(row, rows.getPositionForView(row), 0);
        return (DialogClusterAlbumActivity) host.next(list, 2000);
    }

    /** The days of the album screen. */
    private static int days(Activity album) {
        ListView days = album.findViewById(R.id.cluster_album_listview);
        int n = 0;
        // Counts only ClusterAlbum items, one per day group; any other adapter item is skipped.
        for (int i = 0; i < days.getAdapter().getCount(); i++) {
            n += days.getAdapter().getItem(i) instanceof ClusterAlbum ? 1 : 0;
        }
        return n;
    }

    /** The grid of photos of one day of the album screen. */
    private static GridView day(Activity album, int index) {
        ListView days = album.findViewById(R.id.cluster_album_listview);
        // After layout, the child index is the day index shifted past the header views. This
        // relies on position 0 being the first child.
        GroupScreens.layout(album);
        return days.getChildAt(index + days.getHeaderViewsCount()).findViewById(R.id.album_gridview);
    }

    @Test
    public void theMoreTabMarksNewPhotosAndOpensTheAlbumList() {
        // A photo taken now must set DialogClusterActivity's static hasNewAlbum flag once the chat
        // loads.
        GroupScreens.album("毕业照", System.currentTimeMillis());
        DialogClusterActivity chat = GroupScreens.open(host, "1", "计算机学院群");
        assertTrue(AppHost.waitFor(() -> DialogClusterActivity.hasNewAlbum, 5000));
        MsgTestData.click((View) chat.findViewById(R.id.cluster_tab_chat).getParent(), "更多");
        // The dot shows on the "更多" tab before the album entry is tapped and is hidden right
        // after.
        assertTrue(chat.findViewById(R.id.msg_group_other_album_dot).isShown());
        chat.findViewById(R.id.msg_group_other_album_layout).performClick();
        assertFalse(chat.findViewById(R.id.msg_group_other_album_dot).isShown());
        Activity list = host.next(chat, 2000);
        // The list row shows the subject, a count of 1 photo and the new marker.
        assertTrue(AppHost.waitFor(() -> AppHost.describe(list).contains("[毕业照] [1张] [新]"), 5000));
    }

    @Test
    public void photosAreShownByTheDayTheyWereTaken() {
        // Two timestamps on different days; day1 + one hour stays on day1, so the album has two
        // photos on day1 and one on day2.
        long day1 = 1709294400000L;
        long day2 = 1709640000000L;
        GroupScreens.album("军训", day1, day1 + 3600000L, day2);
        DialogClusterAlbumActivity album = open(albums("军训"), "军训");
        assertTrue(AppHost.waitFor(() -> days(album) == 2, 5000));
        ListView days = album.findViewById(R.id.cluster_album_listview);
        // The first day row carries day2's date, formatted through DateUtil the way the screen
        // does it, so newer days come first.
        assertEquals(DateUtil.convertLongToDateStringDd(Long.parseLong(DateUtil.getSubTime(day2))),
                ((ClusterAlbum) days.getAdapter().getItem(days.getHeaderViewsCount())).getDate());
        // Worked from the seed: the newer day, day2, holds 1 photo and the older day holds 2.
        assertEquals(1, day(album, 0).getAdapter().getCount());
        assertEquals(2, day(album, 1).getAdapter().getCount());
        assertEquals("军训", ((TextView) album.findViewById(R.id.title_name)).getText().toString());
        ImageView picture = day(album, 0).getChildAt(0).findViewById(R.id.pic_file_icon);
        // The thumbnail loads in the background, so it gets up to 10 s.
        assertTrue(AppHost.waitFor(() -> picture.getDrawable() != null, 10000));
    }

    @Test
    public void photosPickedInBatchAreDeleted() throws Exception {
        long now = System.currentTimeMillis();
        // Three photos one second apart, all on one day.
        JSONObject made = GroupScreens.album("社团活动", now - 3000, now - 2000, now - 1000);
        DialogClusterAlbumActivity album = open(albums("社团活动"), "社团活动");
        assertTrue(AppHost.waitFor(() -> days(album) == 1, 5000));
        album.findViewById(R.id.right_text).performClick();
        // Item 1 of the album's menu switches to delete mode, which the bottom button shows by
        // reading "删除".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("删除", ((TextView) album.findViewById(R.id.upload_pic_textview)).getText().toString());
        GridView cells = day(album, 0);
        // Cells 0 and 2 are the oldest and newest photo whichever way the day is sorted, so only
        // the middle one, created at now - 2000, may be left.
        cells.getChildAt(0).findViewById(R.id.pic_file_icon).performClick();
        cells.getChildAt(2).findViewById(R.id.pic_file_icon).performClick();
        album.findViewById(R.id.upload_pic_layout).performClick();
        GroupScreens.confirm();
        assertTrue(AppHost.waitFor(() -> GroupScreens.photos(made.getString("albumId")).size() == 1, 5000));
        assertEquals(now - 2000, GroupScreens.photos(made.getString("albumId")).get(0).getLongValue("createTime"));
        assertTrue(AppHost.waitFor(() -> day(album, 0).getAdapter().getCount() == 1, 5000));
        // The local AlbumPicture table is left with the same single photo of the album.
        assertEquals(1, DBHelper.getInstance(album).getAlbumPictureDao().queryForEq("albumId", made.getString("albumId")).size());
    }

    @Test
    public void anAlbumIsMadeWithACoverThenRenamedAndDeleted() throws Exception {
        DialogClusterAlbumListActivity list = albums("春游");
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.add_big, 0);
        // Peeked rather than taken, so the request's intent is still at hand for receiveResult
        // further down.
        ShadowActivity.IntentForResult started = shadowOf(list).peekNextStartedActivityForResult();
        Activity add = host.next(list, 2000);
        assertTrue(add instanceof DialogClusterAlbumAddActivity);
        // A new album's screen is titled "新建相册"; the same screen reads "编辑相册" when editing.
        assertEquals("新建相册", ((TextView) add.findViewById(R.id.title_name)).getText().toString());
        add.findViewById(R.id.dialog_group_album_cover_layout).performClick();
        GroupScreens.pickPicture(host, add);
        ((EditText) add.findViewById(R.id.dialog_group_album_name)).setText("元旦晚会");
        add.findViewById(R.id.title_rightTv).performClick();
        GroupScreens.confirm();
        assertTrue(AppHost.waitFor(add::isFinishing, 5000));
        // Found on the server by subject; this object is read again after the rename without a new
        // lookup.
        JSONObject made = AppHost.server().getStore().find("groupAlbums", "subject", "元旦晚会");
        // the cover is the album's first photo
        assertEquals(1, GroupScreens.photos(made.getString("albumId")).size());
        // Hands back the add screen's result code with no data, then lays the list out so the new
        // row appears in its description.
        shadowOf(list).receiveResult(started.intent, shadowOf(add).getResultCode(), null);
        GroupScreens.layout(list);
        assertTrue(AppHost.describe(list).contains("[元旦晚会]"));

        DialogClusterAlbumActivity album = open(list, "元旦晚会");
        album.findViewById(R.id.right_text).performClick();
        // Item 0 of the album's menu opens the edit screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Activity edit = host.next(album, 2000);
        assertEquals("编辑相册", ((TextView) edit.findViewById(R.id.title_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.dialog_group_album_name)).setText("元旦联欢");
        edit.findViewById(R.id.title_rightTv).performClick();
        assertTrue(AppHost.waitFor(edit::isFinishing, 5000));
        // The rename is checked on the object found earlier, without a second lookup.
        assertEquals("元旦联欢", made.getString("subject"));

        // Relaunched with the edit screen's own intent, to reach the delete button for the same
        // album.
        Activity again = host.launch(DialogClusterAlbumAddActivity.class, edit.getIntent());
        again.findViewById(R.id.dialog_group_album_delete).performClick();
        GroupScreens.confirm();
        assertTrue(AppHost.waitFor(again::isFinishing, 5000));
        // The album is gone from the server store and from the local GroupAlbum table, and the
        // next screen started is the album list.
        assertNull(AppHost.server().getStore().find("groupAlbums", "albumId", made.getString("albumId")));
        assertNull(DBHelper.getInstance(again).getGroupAlbumDao().queryForId(made.getString("albumId")));
        Intent back = shadowOf(again).getNextStartedActivity();
        assertEquals(DialogClusterAlbumListActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void theSheetOfAPhotoShownActsOnThatPhoto() throws Exception {
        long now = System.currentTimeMillis();
        // Two photos, so opening cell 0 shows "1/2" in the viewer title.
        JSONObject made = GroupScreens.album("篮球赛", now - 2000, now - 1000);
        DialogClusterAlbumActivity album = open(albums("篮球赛"), "篮球赛");
        assertTrue(AppHost.waitFor(() -> days(album) == 1, 5000));
        day(album, 0).getChildAt(0).findViewById(R.id.pic_file_icon).performClick();
        DialogClusterAlbumPictureActivity viewer = (DialogClusterAlbumPictureActivity) host.next(album, 2000);
        assertEquals("1/2", ((TextView) viewer.findViewById(R.id.title_name)).getText().toString());
        ((ViewPager) viewer.findViewById(R.id.viewPager)).setCurrentItem(1);
        // The store's first photo is the one expected on the viewer's page 1; the sheet must be
        // started for that photo, not for the cell first opened.
        String second = GroupScreens.photos(made.getString("albumId")).get(0).getString("photoId");
        ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.more, 0);
        ShadowActivity.IntentForResult started = shadowOf(viewer).peekNextStartedActivityForResult();
        assertEquals(second, started.intent.getStringExtra("currentPhotoId"));
        Activity sheet = host.next(viewer, 2000);
        assertTrue(sheet instanceof DialogSavePicActivity);
        sheet.findViewById(R.id.btn_delete_pic).performClick();
        assertTrue(AppHost.waitFor(sheet::isFinishing, 5000));
        assertEquals(1, GroupScreens.photos(made.getString("albumId")).size());
        // Once the sheet's result is handed back, the pager drops the deleted photo and holds one
        // page.
        shadowOf(viewer).receiveResult(started.intent, shadowOf(sheet).getResultCode(), null);
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.viewPager)).getAdapter().getCount());
    }

    @Test
    public void picturesPickedAreUploadedToTheAlbumChosen() throws Exception {
        // Two albums of the same group: the picture must go to the album chosen in the upload
        // screen, not to the one it was opened from.
        JSONObject first = GroupScreens.album("运动会");
        JSONObject other = GroupScreens.album("趣味赛");
        DialogClusterAlbumListActivity list = albums("运动会");
        DialogClusterAlbumActivity album = open(list, "运动会");
        album.findViewById(R.id.upload_pic_layout).performClick();
        Activity upload = host.next(album, 2000);
        assertTrue(upload instanceof DialogClusterAlbumUploadActivity);
        GridView photos = upload.findViewById(R.id.dialog_group_album_upload_photos);
        photos.performItemClick(null, 0, 0);
        // Tapping cell 0 of the grid starts the picture picker with a limit of 20.
        assertEquals(20, shadowOf(upload).peekNextStartedActivityForResult().intent.getIntExtra("limitCount", 0));
        GroupScreens.pickPicture(host, upload);
        assertEquals(2, photos.getAdapter().getCount());

        // another album of the group is chosen in the album list
        upload.findViewById(R.id.dialog_group_album_upload_name_layout).performClick();
        ShadowActivity.IntentForResult choose = shadowOf(upload).peekNextStartedActivityForResult();
        DialogClusterAlbumListActivity chooser = (DialogClusterAlbumListActivity) host.next(upload, 2000);
        // The album list is reused as a chooser, started with type "1".
        assertEquals("1", chooser.getIntent().getStringExtra("type"));
        ListView rows = chooser.findViewById(R.id.group_album_listview);
        GroupScreens.layout(chooser);
        View row = MsgTestData.findText(rows, "趣味赛");
        while (row.getParent() != rows) {
            row = (View) row.getParent();
        }
        rows.performItemClick(row, rows.getPositionForView(row), 0);
        // The chooser's result, carrying the album picked, goes back to the upload screen, which
        // then shows that album's name.
        shadowOf(upload).receiveResult(choose.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals("趣味赛", ((TextView) upload.findViewById(R.id.dialog_group_album_upload_name)).getText().toString());

        ((EditText) upload.findViewById(R.id.dialog_group_album_upload_remark)).setText("决赛");
        upload.findViewById(R.id.title_rightTv).performClick();
        GroupScreens.confirm();
        // Checked with no wait: the screen closes right after confirming, while the photo reaches
        // the server only later and is polled for up to 10 s.
        assertTrue(upload.isFinishing());
        assertTrue(AppHost.waitFor(() -> GroupScreens.photos(other.getString("albumId")).size() == 1, 10000));
        assertEquals("决赛", GroupScreens.photos(other.getString("albumId")).get(0).getString("remark"));
        // The album the upload screen was opened from gets nothing.
        assertEquals(0, GroupScreens.photos(first.getString("albumId")).size());
    }

    @Test
    public void theUploadQueueRetriesAFailedPhotoAndCancelsAQueuedOne() throws Exception {
        JSONObject made = GroupScreens.album("校庆");
        DialogClusterAlbumListActivity list = albums("校庆");
        // Two photos placed only in the local queue. In the queue list, state 3 shows "[重试]" and
        // state 2 shows "[排队中]".
        AlbumPicture failed = queued(made.getString("albumId"), 3);
        AlbumPicture waiting = queued(made.getString("albumId"), 2);
        DialogClusterAlbumActivity album = open(list, "校庆");
        // With photos queued, the album's title right action is shown and opens the queue.
        View icon = album.findViewById(R.id.title_rightTv);
        assertTrue(icon.isShown());
        icon.performClick();
        Activity queue = host.next(album, 2000);
        assertTrue(queue instanceof DialogClusterAlbumUploadListActivity);
        ListView rows = queue.findViewById(R.id.group_album_listview);
        GroupScreens.layout(queue);
        assertTrue(AppHost.describe(queue).contains("[上传照片到《校庆》] [重试]"));
        assertTrue(AppHost.describe(queue).contains("[排队中]"));

        // The failed photo is at position 1 or 2, and which one is read from the adapter rather
        // than assumed.
        int failedRow = rows.getAdapter().getItem(1).equals(failed) ? 1 : 2;
        rows.performItemClick(rows.getChildAt(failedRow), failedRow, 0);
        // After confirming the retry, the server album gets one photo and the queue shows one
        // photo left.
        GroupScreens.confirm();
        assertTrue(AppHost.waitFor(() -> GroupScreens.photos(made.getString("albumId")).size() == 1, 10000));
        assertTrue(AppHost.waitFor(() -> waiting(rows) == 1, 5000));

        GroupScreens.layout(queue);
        // Long-pressing position 1 and confirming cancels the queued photo. The queue then lists
        // none, its local state becomes 0 and the server keeps its single photo.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, 0);
        GroupScreens.confirm();
        assertEquals(0, waiting(rows));
        assertEquals(0, DBHelper.getInstance(queue).getAlbumPictureDao().queryForId(waiting.getPhotoId()).getState());
        assertEquals(1, GroupScreens.photos(made.getString("albumId")).size());
    }

    /** The photos the upload queue shows. */
    private static int waiting(ListView rows) {
        // Counts only AlbumPicture items among the adapter's entries.
        int n = 0;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            n += rows.getAdapter().getItem(i) instanceof AlbumPicture ? 1 : 0;
        }
        return n;
    }

    /** A photo of the album waiting on the phone in that state, its picture a local file. */
    private static AlbumPicture queued(String albumId, int state) throws Exception {
        // Each call writes a new small file in the cache dir, named and filled from nanoTime.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("photo" + System.nanoTime()).getBytes("UTF-8"));
        }
        AlbumPicture picture = new AlbumPicture();
        // The photo id also comes from nanoTime, so two calls in one test get different ids.
        picture.setPhotoId(String.valueOf(System.nanoTime()));
        picture.setAlbumId(albumId);
        picture.setBoxId("1");
        picture.setCreaterId("1");
        picture.setCreaterName("张三");
        picture.setCreateTime(String.valueOf(System.currentTimeMillis()));
        picture.setSubCreateTime(DateUtil.getSubTime(System.currentTimeMillis()));
        picture.setRemark("");
        picture.setState(state);
        GroupPicture content = new GroupPicture();
        ChatPic pic = new ChatPic();
        pic.setFormat("jpg");
        pic.setResId("");
        // The picture points at the local file; both resIds are left empty.
        pic.setPath(file.getAbsolutePath());
        content.setPic(pic);
        ChatThumb thumb = new ChatThumb();
        thumb.setFormat("jpg");
        thumb.setResId("");
        content.setThumb(thumb);
        picture.setPicture(content);
        // The content is kept both as an object and, through ReflectUtil, as JSON in picContent.
        picture.setPicContent(ReflectUtil.toJsonString(content));
        // Saved only into the local AlbumPicture table, which the queue screen lists from.
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).getAlbumPictureDao().create(picture);
        return picture;
    }
}
