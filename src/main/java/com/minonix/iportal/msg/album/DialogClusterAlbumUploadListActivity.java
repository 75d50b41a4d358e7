/*
 * Lists the pending album picture uploads for one album and lets the user cancel or retry each
 * one. onCreate reads boxId and albumId from the intent and wires up the list. onResume registers
 * with EventBus and calls initData, which reloads every picture of the album whose state is not 0
 * and also sets the picDao and album fields used later. A long press marks a row as state 0 and
 * removes it. Tapping a row in state 3 retries it through uploadToServer, then uploadPics.
 * Progress and result events find rows by the view tags set in getView, and a success event
 * removes its row.
 */
package com.minonix.iportal.msg.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.event.NetWorkEvent;
import com.minonix.iportal.event.ProgressEvent;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.xlistview.XListView;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DialogClusterAlbumUploadListActivity extends SudyActivity{
    private XListView               listView;
    /**
     * The adapter holds this same list object, so changes made here show on screen after
     * notifyDataSetChanged.
     */
    List<AlbumPicture>  data                   = new ArrayList<AlbumPicture>();
    GroupAlbumUploadListAdapter adapter;
    private String                  boxId;
    private String                  albumId;
    private GroupAlbum album;
    private long ownerId;
    /**
     * Assigned by initData, which onResume runs before any row can be tapped; uploadPics writes
     * through it.
     */
    Dao<AlbumPicture, String> picDao;
    
    
    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_dialog_group_album_list);
    }
    @Override
    protected void initWidght() {
        super.initWidght();
        this.setTitleName("正在上传");
        this.setTitleBack(true, 0);
        setToolBarColor(R.color.primaryColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        boxId = intent.getStringExtra("boxId");
        albumId = intent.getStringExtra("albumId");
        ownerId = SeuMobileUtil.getCurrentUserId();
        
        listView = (XListView) findViewById(R.id.group_album_listview);
        adapter = new GroupAlbumUploadListAdapter(getApplicationContext(), data);
        listView.setAdapter(adapter);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            // The list position is one ahead of the index into data, so position 1 maps to
            // data[0].
            final AlbumPicture albumPicture = data.get(position - 1);
            AlertDialogUtil.confirm(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The row leaves the screen first and the database write follows. Because
                    // initData loads only rows whose state is not 0, the cancelled row does not
                    // come back on the next reload.
                    data.remove(albumPicture);
                    adapter.notifyDataSetChanged();
                    try {
                        //设置为“不存在”状态
                        albumPicture.setState(0);
                        listView.stopRefresh();
                        DBHelper.getInstance(activity).getAlbumPictureDao().createOrUpdate(albumPicture);
                    } catch (SQLException e) {
                        SeuLogUtil.error(e);
                    }
                    dialog.dismiss();
                }
            }, "确定取消本次上传？");
            // Returning true consumes the long press, so the item click listener below does not
            // also fire for it.
            return true;
        });
        listView.setOnItemClickListener((parent, view, position, id) -> {
            //状态不是上传失败（3）的不做任何反应
            AlbumPicture pic = data.get(position - 1);
            // State 3 is set by acceptNetWorkEvent when an upload fails, and getView shows it as a
            // red "重试".
            if(pic.getState() ==3) {//上传失败的重试一下
                uploadToServer(pic);
            }
        });
    }

    /**
     * Takes the local file path from the picture's JSON picContent. It returns without doing
     * anything when the JSON does not parse, has no pic, or has a null or empty path.
     */
    private void uploadToServer(AlbumPicture pic) {
        GroupPicture pictureContent = ReflectUtil.fromJsonString(pic.getPicContent(),GroupPicture.class);
        File file = null;
        if (pictureContent != null && pictureContent.getPic() != null && pictureContent.getPic().getPath() != null && pictureContent.getPic().getPath().length()>0) {
            file = new File(pictureContent.getPic().getPath());
        }
        if (file == null) {
            return;
        }
        // The size comes from changeBtoKb and is passed to checkNet. checkFail is empty, so the
        // upload goes ahead only through checkDone.
        String fileSize = SeuUtil.changeBtoKb(file.length());
        SeuMobileUtil.CheckNetListener checkNetListener = new SeuMobileUtil.CheckNetListener() {
            @Override
            public void checkFail() {
            }
            @Override
            public void checkDone() {
                uploadPics(pic);
            }
        };
        SeuMobileUtil.checkNet(this, checkNetListener, fileSize);
    }
    
    /**
     * Asks checkFileExist for the picture's resource ids. When picResId comes back empty, it
     * reloads the list through initData instead of uploading. Otherwise it stores both ids on the
     * picture, then serializes it again into picContent so the saved JSON carries them. It saves
     * the picture with picDao and only then starts the upload.
     */
    private void uploadPics(AlbumPicture pic) {
        SeuMobileUtil.checkFileExist(pic, (picResId, thumbResId) -> {
            if (picResId.equals("")) {
                initData();
            } else {
                //修改本地数据库resId记录
                pic.getPicture().getPic().setResId(picResId);
                pic.getPicture().getThumb().setResId(thumbResId);
                pic.setPicContent(ReflectUtil.toJsonString(pic.getPicture()));
                try{
                    picDao.createOrUpdate(pic);
                } catch (SQLException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
                //执行upload操作，进度和结果由事件广播处理
                SeuMobileUtil.uploadAlbumPicture(pic, (result, detail) -> {});
            }
        });
    }
    
    
    /**
     * Draws each row from the activity's shared data list. The row title reads the outer album
     * field, so initData must have loaded album before any row is drawn.
     */
    class GroupAlbumUploadListAdapter extends BaseAdapter {
        private List<AlbumPicture>  data;
        private LayoutInflater      mInflater;
        private Context context;

        public GroupAlbumUploadListAdapter(Context context, List<AlbumPicture> data) {
            this.data = data;
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            ImageView   iconView;
            TextView     nameView;
            TextView     tipView;
            ProgressBar  progressBar;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int postion, View convertView, ViewGroup parent) {
            // Each view is inflated only once. A recycled convertView returns its ViewHolder
            // through the tag set further down.
            final AlbumPicture picture = data.get(postion);
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_dialog_group_album_upload_list, null);
                holder.iconView = (ImageView) convertView.findViewById(R.id.item_group_album_upload_icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.item_group_album_upload_name);
                holder.tipView = (TextView) convertView.findViewById(R.id.item_group_album_upload_tip);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.item_group_album_upload_progress);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            picture.showImage(holder.iconView, context);
            holder.nameView.setText("上传照片到《" + album.getSubject() + "》");
            // Only state 3 shows the red retry label. Every other state in the list shows as
            // queued.
            if (picture.getState() == 3) {
                holder.tipView.setText("重试");
                holder.tipView.setTextColor(context.getResources().getColor(R.color.red_tip));
            } else {
                holder.tipView.setText("排队中");
                holder.tipView.setTextColor(context.getResources().getColor(R.color.dialog_text_bg));
            }
            // These tags tie a row to upload events. acceptProgressEvent finds the progress bar by
            // the photo id and the tip by "TIP_" plus the photo id. Tags are reset on every bind,
            // so a recycled view always carries the id of the row it currently shows.
            holder.tipView.setTag("TIP_" + picture.getPhotoId());
            holder.progressBar.setTag(picture.getPhotoId());
            // Storing the holder on each bind lets a newly inflated view be reused through getTag
            // later.
            convertView.setTag(holder);

            return convertView;
        }
    }

    /**
     * The extra keys match those read back in onCreate.
     */
    public static void startActivity(Context context, String boxId, String albumId) {
        Intent intent = new Intent(context, DialogClusterAlbumUploadListActivity.class);
        intent.putExtra("boxId", boxId);
        intent.putExtra("albumId", albumId);
        context.startActivity(intent);
    }
    /**
     * Clears and refills data on each call, so running it again after a cancel, a reload or a
     * resume never leaves duplicate rows.
     */
    private void initData() {
        data.clear();
        try {
            picDao = DBHelper.getInstance(this).getAlbumPictureDao();
            album = DBHelper.getInstance(this).getGroupAlbumDao().queryForId(albumId);
            List<AlbumPicture> dbResultList = DBHelper.getInstance(this).getAlbumPictureDao().queryBuilder().where()
                    .ne("state",0).and()
                    .eq("albumId", albumId)
                    .query();
            data.addAll(dbResultList);
            adapter.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Registration is tied to onResume and onPause, so events that arrive while the screen is
        // paused are not applied here. The rows are corrected by initData on resume.
        EventBus.getDefault().register(this);
        initData();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the register call in onResume. EventBus rejects registering the same
        // subscriber twice, so each resume must follow an unregister.
        EventBus.getDefault().unregister(this);
    }

    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void acceptProgressEvent(ProgressEvent progressEvent) {
        // Only events with state 0 are handled. The percent comes from FILE_PROCESS for the id and
        // stays 100 when the id is missing. For example, an entry of 42 sets the bar to 42 and the
        // tip to "42%". Rows that are off screen have no tagged view, so both lookups return null
        // and nothing changes.
        if(progressEvent.state == 0) {
            String id = progressEvent.id;
            int percent = 100;
            if(SettingManager.FILE_PROCESS.containsKey(id)){
                percent = SettingManager.FILE_PROCESS.get(id);
            }
            ProgressBar progressBar = (ProgressBar) listView.findViewWithTag(id);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(percent);
            }
            TextView textView = (TextView) listView.findViewWithTag("TIP_" + id);
            if (textView != null) {
                textView.setText(percent + "%");
            }
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void acceptNetWorkEvent(NetWorkEvent event) {
        if (event.obj.toString().equals("upload_success")) {
            //上传成功，要从界面中移除
            Log.e("acceptNetWorkEvent", "上传成功了一个");
            // The removal works only if AlbumPicture equality matches this new object, which
            // carries nothing but the photo id, to the stored row.
            AlbumPicture to_remove = new AlbumPicture();
            to_remove.setPhotoId(event.id);
            data.remove(to_remove);
            adapter.notifyDataSetChanged();
        }
        else if(event.obj.toString().equals("upload_failure")){
            Log.e("acceptNetWorkEvent", "上传失败了一个");
            //上传失败了,需要将该对象的状态修改成3
            for (AlbumPicture item:data) {
                if(item.getPhotoId().equals(event.id)){
                    item.setState(3);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }
}
