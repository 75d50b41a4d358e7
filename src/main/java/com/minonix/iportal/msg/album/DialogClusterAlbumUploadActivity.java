/*
 * Lets the user choose up to 20 photos, add a remark of at most 60 characters and pick a target
 * album, then saves each photo as an AlbumPicture row and uploads the photos one at a time. The
 * grid's dataList is shared with the adapter. It ends with a plus item, marked by a fixed thumb
 * URL string, unless it already holds 20 photos. Picker results arrive in onActivityResult and are
 * inserted before that plus item. The upload action runs handleUpload, which builds data.
 * uploadToServer then passes a size check, writes the rows and starts uploadPics, which walks data
 * using the index field.
 */
package com.minonix.iportal.msg.album;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.PublishArticleCreatePhoto;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.image.ImageFile;
import com.minonix.iportal.msg.dialog.DialogClusterAlbumListActivity;
import com.minonix.iportal.publication.SelectArticlePicWindow;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.xlistview.SimpleScrollGridView;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.RandomUtils;

public class DialogClusterAlbumUploadActivity extends SudyActivity {
    DialogClusterAlbumUploadAdapter adapter;
    private SimpleScrollGridView gridView;
    private String boxId,albumId;
    private GroupAlbum album;
    /**
     * AlbumPicture objects built from the grid by handleUpload; uploadToServer, insertDB and
     * uploadPics all read this same list.
     */
    private List<AlbumPicture> data = new ArrayList<>();
    private Dao<AlbumPicture, String> picDao;
    private EditText remarkView;
    private TextView nameView;
    private long ownerId;
    /**
     * Grid items shared by reference with the adapter, so changes here show after
     * notifyDataSetChanged; the plus marker item sits last.
     */
    List<PublishArticleCreatePhoto> dataList = new ArrayList<PublishArticleCreatePhoto>();
    /**
     * Position in data of the picture currently in the upload chain; each step's callback advances
     * it.
     */
    private int index = 0;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_dialog_group_album_upload);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleBack(true, R.drawable.nav_back_white);
        setTitleName("上传照片");
        setTitleNameColor(ContextCompat.getColor(this,R.color.white));
        setToolBarColor(R.color.primaryColor);
        setTitleRightText("上传");
        setTitleRightTextColor(ContextCompat.getColor(this,R.color.white));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_rightTv:
                handleUpload();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        boxId = intent.getStringExtra("boxId");
        albumId = intent.getStringExtra("albumId");
        ownerId = SeuMobileUtil.getCurrentUserId();
        gridView = findViewById(R.id.dialog_group_album_upload_photos);
        remarkView = findViewById(R.id.dialog_group_album_upload_remark);
        nameView = findViewById(R.id.dialog_group_album_upload_name);
        LinearLayout albumView = findViewById(R.id.dialog_group_album_upload_name_layout);
        initView();

        initPlus();

        adapter = new DialogClusterAlbumUploadAdapter(this,dataList);
        gridView.setAdapter(adapter);
        gridView.setOnItemLongClickListener((parent, view, position, id) -> {
            // The plus item cannot be removed; returning true consumes the long press either way.
            if(!dataList.get(position).getThumbUrl().equals("2131231247")) {
                AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
                    @Override
                    public void onConfirm() {
                        //移除
                        dataList.remove(position);
                        //添加加号
                        if (!dataList.get(dataList.size() - 1).getThumbUrl().equals("2131231247")) {
                            PublishArticleCreatePhoto plus = new PublishArticleCreatePhoto();
                            plus.setThumbUrl("2131231247");
                            dataList.add(plus);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }, "您确定要移除该图片吗？");
            }
            return true;
        });
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            // Only a tap on the trailing plus item opens the picker; taps on photos do nothing.
            if(position == dataList.size() - 1 && dataList.get(dataList.size() - 1).getThumbUrl().equals("2131231247")) {
                //选择相片
                ArrayList<ImageFile> list = new ArrayList<ImageFile>();
                // Passes the photos already in the grid, without the plus item, as selectImages,
                // rebuilt from their original and thumbnail paths.
                for(PublishArticleCreatePhoto cp : dataList) {
                    if(cp.getThumbUrl().equals("2131231247")) {
                        continue;
                    }
                    ImageFile imageFile = new ImageFile(cp.getOriUrl());
                    imageFile.setThumbPath(cp.getThumbUrl());
                    list.add(imageFile);
                }

                Intent intent2 = new Intent(this, SelectArticlePicWindow.class);
                // Matches the 20-item cap enforced in onActivityResult.
                intent2.putExtra("limitCount", 20);
                intent2.putExtra("selectImages", list);
                startActivityForResult(intent2, 1000);
            }
        });
        albumView.setOnClickListener(v -> {
            Intent bIntent = new Intent(this, DialogClusterAlbumListActivity.class);
            // The result comes back as request 5015 and switches albumId.
            bIntent.putExtra("type","1");
            bIntent.putExtra("boxId",boxId);
            startActivityForResult(bIntent, 5015);
        });

    }

    /**
     * Loads the picture DAO and the album for the current albumId, then shows its subject; on
     * SQLException it only logs, leaving the previous values in place.
     */
    private void initView() {
        try {
            picDao = DBHelper.getInstance(this).getAlbumPictureDao();
            album = DBHelper.getInstance(this).getGroupAlbumDao().queryForId(albumId);
            nameView.setText(album.getSubject());
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * Appends the marker item; callers clear or start with an empty list first so it lands at the
     * tail.
     */
    private void initPlus() {
        if(dataList == null) {
            return;
        }
        // 列表末尾的加号占位项
        PublishArticleCreatePhoto plus = new PublishArticleCreatePhoto();
        plus.setThumbUrl("2131231247");
        dataList.add(plus);
    }

    /**
     * Without a current user the screen closes; createPicture needs the user's name.
     */
    private void handleUpload() {
        if(SeuMobileUtil.getCurrentUser() == null) {
            finish();
            return;
        }
        String remark = remarkView.getText().toString();
        if(remark.length() > 60) {
            toast("相册图片描述不能超过60个字");
            return;
        }
        // Clearing first keeps repeated taps from doubling data; items with no realUrl, such as
        // the plus item, are skipped.
        data.clear();
        for(int i = 0;i < dataList.size();i++) {
            PublishArticleCreatePhoto appItemHolder = dataList.get(i);
            if (!TextUtils.isEmpty(appItemHolder.getRealUrl())) {
                AlbumPicture po = createPicture(new File(appItemHolder.getRealUrl()));
                data.add(po);
            }
        }
        uploadToServer();
    }

    private void uploadToServer() {
        // Stores the box on shared static state in SeuMobileUtil, with a "b:" prefix, before any
        // upload call.
        SeuMobileUtil.boxId = "b:"+boxId;
        long fileSize = 0;
        // Total size is read from the path inside each picture's JSON; File.length gives 0 for a
        // missing file.
        for (AlbumPicture albumPicture : data) {
            GroupPicture groupPicture = ReflectUtil.fromJsonString(albumPicture.getPicContent(), GroupPicture.class);
            if(groupPicture != null && groupPicture.getPic() != null) {
                String path = groupPicture.getPic().getPath();
                if(path != null && path.length() > 0) {
                    File file = new File(path);
                    fileSize += file.length();
                }
            }
        }
        String fileSizeStr = SeuUtil.changeBtoKb(fileSize);
        // The size string goes to checkNet; checkFail does nothing, so on failure nothing is saved
        // and the screen stays open.
        SeuMobileUtil.checkNet(this, new SeuMobileUtil.CheckNetListener() {

            @Override
            public void checkFail() {
            }

            @Override
            public void checkDone() {
                // A database failure is only logged, and the uploads still start and the activity
                // still finishes.
                try {
                    insertDB(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
                uploadPics();
                setResult(RESULT_OK);
                finish();
            }
        }, fileSizeStr);
    }

    /**
     * Recursive chain: each step calls uploadPics again only from its callback, so one picture is
     * in flight at a time. The chain ends when index reaches data.size(), and it continues after
     * finish().
     */
    private void uploadPics() {
        if (index < data.size()) {
            AlbumPicture albumPicture = data.get(index);
            try {
                AlbumPicture pic = picDao.queryForId(albumPicture.getPhotoId());
                // 数据库中已没有这条图片记录，跳过这个上传
                if(pic == null) {
                    index ++;
                    uploadPics();
                    return;
                }
                // Moves the row from the state 2 set by createPicture to state 1 and persists it
                // before any network call.
                albumPicture.setState(1);
                picDao.createOrUpdate(albumPicture);
            } catch (SQLException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            SeuMobileUtil.checkFileExist(albumPicture, (picResId, thumbResId) -> {
                // An empty picResId skips this picture without uploading it.
                if (picResId.equals("")) {
                    index++;
                    uploadPics();
                } else {
                    // Stores the returned resource ids and re-serializes picContent so the saved
                    // JSON matches the picture object.
                    albumPicture.getPicture().getPic().setResId(picResId);
                    albumPicture.getPicture().getThumb().setResId(thumbResId);

                    albumPicture.setPicContent(ReflectUtil.toJsonString(albumPicture.getPicture()));
                    try {
                        picDao.createOrUpdate(albumPicture);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                    // The next picture starts only from this upload's callback.
                    SeuMobileUtil.uploadAlbumPicture(albumPicture, (resultPic, resultThumb) -> {
                        index++;
                        uploadPics();
                    });
                }
            });
        }
    }


    /**
     * Builds an unsaved AlbumPicture for one file. Its photo id is a random long as text, it
     * belongs to the current album and box, and the remark is read again from the view. The pic
     * and thumb start with empty resIds, and only the pic gets a path. picContent is the JSON of
     * that same GroupPicture.
     */
    private AlbumPicture createPicture(File file) {
        AlbumPicture po = new AlbumPicture();
        po.setAlbumId(albumId);
        po.setBoxId(boxId);
        po.setCreaterId(ownerId+"");
        po.setPhotoId(RandomUtils.nextLong()+"");
        po.setCreaterName(SeuMobileUtil.getCurrentUser().getUserName());
        po.setCreateTime(System.currentTimeMillis()+"");
        GroupPicture groupPicture = new GroupPicture();
        ChatPic pic = new ChatPic();
        pic.setFormat("jpg");
        pic.setResId("");
        pic.setPath(file.getAbsolutePath());
        groupPicture.setPic(pic);
        ChatThumb thumb = new ChatThumb();
        thumb.setFormat("jpg");
        thumb.setResId("");
        groupPicture.setThumb(thumb);
        po.setPicture(groupPicture);
        po.setIsCover(0);
        String remark = remarkView.getText().toString();
        po.setRemark(remark);
        po.setState(2);
        po.setSubCreateTime(DateUtil.getSubTime(System.currentTimeMillis()));
        po.setPicContent(ReflectUtil.toJsonString(groupPicture));
        return po;
    }

    /**
     * Upserts every picture, then raises the album count by the list size, e.g. 3 existing plus 5
     * new gives 8; any failure is thrown to checkDone.
     */
    private void insertDB(List<AlbumPicture> data) throws Exception {
        for(AlbumPicture po : data) {
            picDao.createOrUpdate(po);
        }
        album.setCount(album.getCount() + data.size());
        DBHelper.getInstance(this).getGroupAlbumDao().update(album);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Not registered with EventBus: nothing here subscribes, and EventBus refuses such a class.
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored for both the picker and the album list.
        if(resultCode != RESULT_OK){
            return;
        }
        switch (requestCode) {
            case 1000:
                String thumbUrl;
                String realUrl;
                String oriUrl;
                if(data != null) {
                    //多图处理
                    ArrayList<ImageFile> selectImages = (ArrayList<ImageFile>) data.getExtras().get("selectImages");
                    if(selectImages != null && selectImages.size() > 0){
                        // The grid is rebuilt from the picker's full selection: it is cleared, the
                        // plus is added, and each image is inserted at size-1, just before the
                        // plus, so selection order is kept.
                        dataList.clear();
                        initPlus();
                        for(ImageFile imageFile : selectImages){
                            PublishArticleCreatePhoto article = new PublishArticleCreatePhoto();
                            article.setThumbUrl(imageFile.getThumbPath());
                            // realUrl, which handleUpload turns into the uploaded file, takes the
                            // thumbnail path, not the original.
                            article.setRealUrl(imageFile.getThumbPath());
                            article.setOriUrl(imageFile.getPath());
                            dataList.add((dataList.size()-1),article);
                            // Cap at 20: the 20th insert makes size 21, and removing the last
                            // element drops the plus, leaving 20 photos.
                            if (dataList.size() > 20){
                                dataList.remove((dataList.size()-1));
                            }
                        }

                    }else {
                        // Fallback for a single result passed as thumbUrl and oriUrl extras,
                        // inserted before the plus with the same cap.
                        thumbUrl = data.getStringExtra("thumbUrl");
                        realUrl = thumbUrl;
                        oriUrl = data.getStringExtra("oriUrl");
                        PublishArticleCreatePhoto article = new PublishArticleCreatePhoto();
                        article.setThumbUrl(thumbUrl);
                        article.setRealUrl(realUrl);
                        article.setOriUrl(oriUrl);
                        dataList.add((dataList.size()-1),article);
                        if (dataList.size() > 20){
                            dataList.remove((dataList.size()-1));
                        }
                    }

                    adapter.notifyDataSetChanged();
                }
                break;
            case 5015:
                // A new albumId from the album list reloads the album and its name through
                // initView.
                if(data.getStringExtra("albumId") != null) {
                    albumId = data.getStringExtra("albumId");
                    initView();
                }

                break;
            default:
                break;
        }
    }
}
