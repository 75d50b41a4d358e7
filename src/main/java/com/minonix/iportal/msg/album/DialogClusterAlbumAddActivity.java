/*
 * Creates a new group album or edits an existing one, chosen by the "albumId" extra, where "0"
 * means create. onCreate loads any stored album for that id to prefill the name and cover. Tapping
 * the cover opens a picture picker whose result sets filePath. Saving checks the name, then either
 * uploads the chosen cover through network, quota and file-existence checks or reuses the stored
 * cover, and sends the album through SeuMobileUtil. The outcome comes back as a NetWorkEvent,
 * which is received only while the screen is resumed and updates the local table before leaving.
 */
package com.minonix.iportal.msg.album;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.NetWorkEvent;
import com.minonix.iportal.msg.dialog.DialogClusterAlbumListActivity;
import com.minonix.iportal.publication.SelectArticlePicWindow;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;

import java.io.File;
import java.sql.SQLException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 新建相册界面
 * 
 */
public class DialogClusterAlbumAddActivity extends SudyActivity {
   private EditText nameView;
   private ImageView iconView;
   private TextView deleteView;
   private LinearLayout iconLayout;
   /**
    * albumId is "0" for a new album; any other value is the id of the album being edited.
    */
   String boxId, albumId;
   /**
    * Null until the picker returns a path; a non-empty value sends saving down the upload branch.
    */
   private String filePath;
   long ownerId;
   /**
    * Stored row for albumId, or null; when present, saving keeps its id, create time and picture
    * count.
    */
   GroupAlbum album;

   @Override
   protected void setRootView() {
      super.setRootView();
      setContentView(R.layout.activity_dialog_group_album_add);
   }

   @Override
   protected void initWidght() {
      super.initWidght();
      Intent intent = getIntent();
      boxId = intent.getStringExtra("boxId");
      albumId = intent.getStringExtra("albumId");
      // initWidght runs inside super.onCreate, before onCreate looks the views up.
      deleteView = findViewById(R.id.dialog_group_album_delete);
      setTitleBack(true, R.drawable.nav_back_white);
      // Both the title texts and whether the delete button shows depend on this mode check.
      if (albumId.equals("0")) {
         setTitleName("新建相册");
         setTitleRightText("确定");
         deleteView.setVisibility(View.GONE);
      } else {
         setTitleName("编辑相册");
         setTitleRightText("保存");
         deleteView.setVisibility(View.VISIBLE);

      }
   }

   @Override
   public void onClick(View v) {
      super.onClick(v);
      switch (v.getId()) {
         case R.id.title_rightTv:
            handleSaveOrConfirm();
            break;
         default:
            break;
      }

   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Written into createrId of every album this screen sends.
      ownerId = SeuMobileUtil.getCurrentUserId();
      iconLayout = findViewById(R.id.dialog_group_album_cover_layout);
      iconView = findViewById(R.id.dialog_group_album_cover);
      nameView = findViewById(R.id.dialog_group_album_name);
      deleteView = findViewById(R.id.dialog_group_album_delete);
      iconLayout.setOnClickListener((View view)->{
         // Request code 1000 is the one onActivityResult reads the picked path from.
         startActivityForResult(new Intent(this,SelectArticlePicWindow.class),1000);
      });
      deleteView.setOnClickListener((View view)->{
         AlertDialogUtil.confirm(activity, new AlertDialogUtil.Listener() {

            @Override
            public void onSuc() {
               // Only the album id is sent; completion comes back as a "success" event in
               // receiveEvent, which removes the local row.
               AlbumPicture remove = new AlbumPicture();
               remove.setAlbumId(albumId);
               SeuMobileUtil.deleteAlbum(remove);

            }
         }, "确定删除本相册,并清空里面的所有照片？");
      });
      try {
         // The lookup also runs for "0", so album is set only if a stored row has that id.
         if(albumId.length() > 0){
            album = DBHelper.getInstance(getApplicationContext())
                  .getGroupAlbumDao()
                  .queryForId(albumId);
            if (album != null) {
               nameView.setText(album.getSubject());
               album.showImage(iconView, this);
            }  
         }
      } catch (SQLException e) {
         e.printStackTrace();
         SeuLogUtil.error(e);
      }

   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // A cancelled pick leaves filePath and the preview unchanged.
      if(resultCode == RESULT_OK){
         switch (requestCode) {
            case 1000:
               if(data != null && data.getStringExtra("realUrl") !=null){
                  filePath = data.getStringExtra("realUrl");
                  // The decoded bitmap is only a preview; the file itself is read again from
                  // filePath when uploading.
                  Bitmap bitMap = BitmapFactory.decodeFile(filePath);
                  iconView.setImageBitmap(bitMap);
               }
               break;
            default:
               break;
         }
      }
   }

   private void handleSaveOrConfirm() {
      User user = SeuMobileUtil.getCurrentUser();
      if (user == null) {
         finish();
         return;
      }
      String name = nameView.getText().toString();
      // Counted in Java chars: a 30-char name passes, a 31-char one is rejected, and an empty one
      // is rejected next.
      if (name.length() > 30) {
         toast("相册名称不能超过30个字");
         return;
      } else if (name.length() == 0) {
         toast("相册名称不能为空");
         return;
      }
      // 有自选封面
      if (filePath != null && filePath.length() != 0) {
         // A suffix match that is case-sensitive, so "cover.gif" is rejected and "cover.GIF" is
         // not.
         if(filePath.endsWith("gif")){
            toast("相册封面不支持GIF格式");
            return;
         }
         uploadToServer(name);
         return;
      }else{
         //无自选封面时,沿用原封面
         GroupAlbum album2 = new GroupAlbum();
         album2.setBoxId(boxId);
         album2.setSubject(name);
         album2.setCreaterId(ownerId + "");
         album2.setCreaterName(user.getUserName());
         AlbumPicture albumPicture = new AlbumPicture();
         if(album != null){
            // The stored cover JSON is parsed back so the same cover object is sent again; for a
            // new album an empty AlbumPicture is sent.
            albumPicture = ReflectUtil.fromJsonString(album.getPicContent(),AlbumPicture.class);
            album2.setAlbumId(albumId);
            album2.setCreateTime(album.getCreateTime());
            album2.setPicContent(album.getPicContent());
            album2.setCount(album.getCount());
         }else{
            // A new album is stamped with the current time in milliseconds as a decimal string.
            album2.setCreateTime("" + System.currentTimeMillis());
         }
         album2.setCoverPicture(albumPicture);
         SeuMobileUtil.createAlbum(album2);
      }
   }

   private void uploadToServer(final String content) {
      // The file size is converted to a KB string and handed to the network check.
      String size = SeuUtil.changeBtoKb(new File(filePath).length());
      SeuMobileUtil.checkNet(this, new SeuMobileUtil.CheckNetListener() {

         // Nothing is shown on failure and filePath is kept, so the user can tap save again.
         @Override
         public void checkFail() {
         }

         @Override
         public void checkDone() {
            uploadMethod(content);
         }
      }, size);
   }

   private void uploadMethod(final String content) {

      final File file = new File(filePath);
      // A shared static field read by the upload helpers; it must hold this box, prefixed "b:",
      // before the limit and space check runs.
      SeuMobileUtil.boxId = "b:"+boxId;
      SeuMobileUtil.checkLimitAndSpace(file.length(), new SeuMobileUtil.CheckLimitSpaceListener() {
         @Override
         public void checkFail() {
         }

         @Override
         public void checkDone() {
            // The callback supplies the stored ids of the uploaded image and of its thumbnail,
            // which become the cover.
            SeuMobileUtil.checkFileExist("", file, (resId, thumbId) -> {
               GroupAlbum album2 = new GroupAlbum();
               album2.setBoxId(boxId);
               album2.setSubject(content);
               album2.setCreaterId(ownerId + "");
               album2.setCreaterName(SeuMobileUtil.getCurrentUser().getUserName());
               album2.setCreateTime("" + System.currentTimeMillis());
               AlbumPicture albumPicture = new AlbumPicture();
               GroupPicture picture = new GroupPicture();
               ChatPic chatPic = new ChatPic();
               // Picture and thumbnail are both labelled jpg whatever the picked file's type.
               chatPic.setFormat("jpg");
               chatPic.setResId(resId);
               picture.setPic(chatPic);
               ChatThumb chatThumb = new ChatThumb();
               chatThumb.setFormat("jpg");
               chatThumb.setResId(thumbId);
               picture.setThumb(chatThumb);
               albumPicture.setPicture(picture);
               album2.setCoverPicture(albumPicture);
               // The cover is stored twice, as an object and as JSON in picContent, which the
               // reuse branch reads back on a later edit.
               album2.setPicContent(ReflectUtil.toJsonString(albumPicture));
               if(DialogClusterAlbumAddActivity.this.album != null){
                  album2.setAlbumId(albumId);
                  album2.setCreateTime(DialogClusterAlbumAddActivity.this.album.getCreateTime());
                  // An edited album keeps its create time and its count goes up by one from the
                  // stored count; a new album starts at count 1.
                  album2.setCount(DialogClusterAlbumAddActivity.this.album.getCount() + 1);
               }else{
                  album2.setCreateTime("" + System.currentTimeMillis());
                  album2.setCount(1);
               }
               SeuMobileUtil.createAlbum(album2);
            });
         }

      });
   }

   /**
    * Delivered on the main thread, so the toast, the database write and finish run there.
    */
   @Subscribe(threadMode = ThreadMode.MAIN)
   public void receiveEvent(NetWorkEvent event) {
      // A GroupAlbum in the event means the save came back; it is written locally before RESULT_OK
      // lets the caller refresh.
      if (event.obj instanceof GroupAlbum) {
         try {
            DBHelper.getInstance(getApplicationContext()).getGroupAlbumDao()
                  .createOrUpdate((GroupAlbum) event.obj);
         } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
         }
         toast("保存成功");
         setResult(RESULT_OK);
         finish();
      } else if(event.obj.toString().equals("success")){
         try {
            DBHelper.getInstance(getApplicationContext()).getGroupAlbumDao()
                  .deleteById(albumId);
         } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
         }
         toast("删除成功");
         Intent intent = new Intent(this,DialogClusterAlbumListActivity.class);
         // CLEAR_TOP with SINGLE_TOP returns to a running list screen and drops the screens above
         // it, instead of stacking a new list.
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
         startActivity(intent);
         finish();
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Registration lasts only from resume to pause, so a result posted while another screen
      // covers this one is not handled here.
      EventBus.getDefault().register(this);
   }

   @Override
   protected void onPause() {
      super.onPause();
      EventBus.getDefault().unregister(this);
   }
}
