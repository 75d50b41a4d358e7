/*
 * Shows the pictures of one album in a swipeable pager, read from the local table by albumId and
 * boxId with the newest first. The pager opens on the picture whose id came in as
 * "currentPhotoId", and the title shows its one-based place, such as "3/5". The overflow item or
 * the hardware menu key opens a save-and-delete sheet for the picture on screen. When that sheet
 * returns RESULT_OK, the picture is taken out of the shared list and the pager is rebuilt starting
 * at the newest, or the screen closes if no pictures remain.
 */
package com.minonix.iportal.msg.album;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.msg.dialog.DialogSavePicActivity;
import com.minonix.iportal.util.ClusterUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.ZoomImageView;

import java.sql.SQLException;
import java.util.List;

/**
 * 相册图片展示
 * 
 * 
 */
public class DialogClusterAlbumPictureActivity extends SudyActivity {

   private ViewPager viewPager;
   private MyAdapter myAdapter;
   private String albumId;
   /**
    * Set from the extras, then replaced by the id of the picture a sheet was opened for, and after
    * a removal by the new first picture.
    */
   private String currentPhotoId;
   private List<AlbumPicture> photoList;
   private TextView centerView;
   private String boxId;
   /**
    * Index that initImage finds for currentPhotoId; it keeps its old value if no picture matches.
    */
   private int position = 0;

   @Override
   protected void setRootView() {
      super.setRootView();
      setContentView(R.layout.activity_group_pic_scan);
   }

   @Override
   protected void initWidght() {
      super.initWidght();
      setTitleBack(true, R.drawable.nav_back_white);
      setTitleName("");
      setToolBarColor(R.color.primaryColor);
      showTitleRes(R.id.more);
   }

   @Override
   public boolean onMenuItemClick(MenuItem item) {
      int id = item.getItemId();
      if (id == R.id.more) {
         passToSaveActivity();
      }
      return super.onMenuItemClick(item);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      viewPager = findViewById(R.id.viewPager);
      centerView = findViewById(R.id.title_name);
      Bundle extras = getIntent().getExtras();
      albumId = extras.getString("albumId");
      currentPhotoId = extras.getString("currentPhotoId");
      // Without this extra boxId stays null and the query below filters on that null.
      if (extras.getString("boxId") != null) {
         boxId = extras.getString("boxId");
      }
      try {
         // Ordered by createTime descending, so index 0 is the newest picture.
         photoList = DBHelper.getInstance(getApplicationContext())
               .getAlbumPictureDao().queryBuilder()
               .orderBy("createTime", false)
               .where().eq("albumId", albumId).and().eq("boxId", boxId)
               .query();
      } catch (SQLException e) {
         SeuLogUtil.error(e);
      }
      initImage();
      myAdapter = new MyAdapter(photoList);
      viewPager.setAdapter(myAdapter);
      viewPager.setOnPageChangeListener(pageListener);
      // Setting the position after the adapter is attached opens the pager on the matched picture.
      viewPager.setCurrentItem(position);
   }

   private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageSelected(int arg0) {
      }

      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {
         // The counter follows the page being scrolled from: swiping forward from index 2 of 5
         // shows "3/5" until the next page settles.
         centerView.setText((arg0 + 1) + "/" + photoList.size());

      }

      @Override
      public void onPageScrollStateChanged(int arg0) {

      }
   };

   /**
    * A linear scan; if ids repeat, the last match decides position and the title.
    */
   private void initImage() {
      for (int i = 0; i < photoList.size(); i++) {
         if (currentPhotoId.equals(photoList.get(i).getPhotoId())) {
            position =i;
            centerView.setText((position + 1) + "/" + photoList.size());
         }
      }
   }

   public class MyAdapter extends PagerAdapter {

      /**
       * The same list object the activity holds, so a removal in onActivityResult changes getCount
       * here too.
       */
      private List<AlbumPicture> photoList;
      private LayoutInflater inflater;

      public MyAdapter(List<AlbumPicture> data) {
         this.photoList = data;
         this.inflater = LayoutInflater.from(getApplicationContext());
      }

      @Override
      public int getCount() {
         return photoList.size();
      }

      @Override
      public boolean isViewFromObject(View arg0, Object arg1) {
         return arg0 == arg1;
      }

      @Override
      public void destroyItem(View container, int position, Object object) {
         View view = (View) object;
         // Only a Bitmap stored as the view's tag is recycled before the page is dropped.
         if (view.getTag() instanceof Bitmap) {
            ((Bitmap) view.getTag()).recycle();
         }
         ((ViewPager) container).removeView(view);
      }

      @SuppressLint("InflateParams")
      @Override
      public Object instantiateItem(View container, final int position) {
         AlbumPicture picture = photoList.get(position);
         // Inflated with no parent and then added to the pager by hand, which is what
         // instantiateItem is expected to do.
         View view = inflater.inflate(R.layout.item_group_album_picture_scan, null);
         ZoomImageView imageView = view.findViewById(R.id.image);
         TextView textView = view.findViewById(R.id.text);
         picture.showImage(imageView, DialogClusterAlbumPictureActivity.this,true);
         textView.setText((picture.getRemark() == null) ? "" : picture.getRemark());
         ((ViewPager) container).addView(view);
         return view;
      }
   }

   @Override
   public void onBackPressed() {
      setResult(RESULT_OK);
      finish();
      super.onBackPressed();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // The hardware menu key opens the same sheet as the overflow item.
      if (keyCode == KeyEvent.KEYCODE_MENU) {
         passToSaveActivity();
      }
      return super.onKeyDown(keyCode, event);
   }

   private void passToSaveActivity() {
      // The current pager item is the photo shown; it becomes currentPhotoId, which the sheet
      // deletes or sends and onActivityResult removes.
      final AlbumPicture albumpicture = photoList.get(viewPager.getCurrentItem());
      currentPhotoId = albumpicture.getPhotoId();
      Intent intent = new Intent(getApplicationContext(), DialogSavePicActivity.class);
      GroupPicture object = ReflectUtil.fromJsonString(albumpicture.getPicContent(),
            GroupPicture.class);
      // The image address is sent only when the picture JSON holds a non-empty resource id.
      if (object != null && object.getPic() != null && object.getPic().getResId() != null
            && !object.getPic().getResId().equals("")) {
         intent.putExtra("imgUrl", SeuUtil.analyzeFileUrl(object.getPic().getResId(),
               albumpicture.getPhotoId()));
      }
      // Only managers or the master of this box get a delete option in the sheet.
      if (ClusterUtil.checkClusterManagerOrMaster(DialogClusterAlbumPictureActivity.this, boxId)) {
         intent.putExtra("hasDelete", true);
      } else {
         intent.putExtra("hasDelete", false);
      }
      intent.putExtra("currentPhotoId", currentPhotoId);
      intent.putExtra("albumId", albumId);
      intent.putExtra("boxId", boxId);
      // Request code 5017 is the one onActivityResult treats as a finished removal.
      startActivityForResult(intent, 5017);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if (requestCode ==5017 && resultCode == RESULT_OK) {
            AlbumPicture deletePic = new AlbumPicture();
            deletePic.setPhotoId(currentPhotoId);
            // The removal depends on how AlbumPicture decides two entries are equal, since the
            // probe carries only the photo id.
            photoList.remove(deletePic);
            if(photoList.size() > 0){
               // After a removal, display moves to the newest picture, so initImage puts position
               // back at 0.
               currentPhotoId = photoList.get(0).getPhotoId();
               initImage();
               myAdapter.notifyDataSetChanged();
               // Setting the adapter again makes the pager drop its cached pages and build them
               // from the shortened list.
               viewPager.setAdapter(myAdapter);
            }else{
               finish();   
            }
      }
   }
}
