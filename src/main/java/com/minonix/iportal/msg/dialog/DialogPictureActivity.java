/*
 * Shows a swipeable, full-screen pager of chat pictures, starting at the picture whose chat id was
 * passed in. onCreate reads the chat id, type and serialized photo list from the intent extras and
 * loads that chat from the database; if it is absent the screen finishes at once. Otherwise
 * initImage finds the chat's index so the pager opens on it. MyAdapter builds each page from a
 * local file if one exists, and otherwise from the chat photo's embedded base64 data, source URL
 * or resource id. The menu key and the function button both hand the current page's picture to
 * passToSaveActivity.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.DeviceInfo;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.ZoomImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.RandomUtils;

public class DialogPictureActivity extends SudyActivity {

	private ImageView functionBut;
	// 当前位置
	private int position = 0;
	// 聊天消息
	private Chat chat;
	/**
	 * Page counter shown as current/total, for example 3/10.
	 */
	private TextView text;
	private String type = "";
	private ViewPager viewPager;
	/**
	 * Holds only the most recent thumbnail decoded by instantiateItem; each new page that decodes
	 * one overwrites it.
	 */
	private Bitmap bm;
	private List<Chat> photoChatList;
	private ProgressBar progressBar;
	/**
	 * Glide options shared by all pages; each content-type-10 page replaces them before its own
	 * load.
	 */
	private RequestOptions options;
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pic_scan);
		text = (TextView) findViewById(R.id.text);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		functionBut = (ImageView) findViewById(R.id.function_bt);
		functionBut.setOnClickListener(functionButListener);
		
		Bundle bundle = getIntent().getExtras();
		String chatId = bundle.getString("chatId");
		type = bundle.getString("type");
		// The cast requires the sender to have put an ArrayList of Chat under "photos"; the
		// opening chat's id should match one of its entries.
		photoChatList = (ArrayList<Chat>) bundle.getSerializable("photos");
		try {
			chat = DBHelper.getInstance(this).getChatDao().queryForId(chatId);
		} catch (Exception e) {
			SeuLogUtil.error(e);
		}
		
		// A failed or empty lookup leaves chat null; finishing here keeps initImage from
		// dereferencing it.
		if(chat == null) {
			finish();
			return;
		}

		// initImage must run before setCurrentItem so that position holds the matched index.
		initImage();
		MyAdapter adapter = new MyAdapter(photoChatList);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(pageListener);
		viewPager.setCurrentItem(position);
	}

	/**
	 * 初始化图片资源
	 */
	private void initImage() {
		// Ids are compared trimmed, and the last match wins; with no match, position stays 0 and
		// the counter stays unset until the first scroll.
		for (int i = 0; i < photoChatList.size(); i++) {
			if (chat.getId().trim()
					.equals(photoChatList.get(i).getId().trim())) {
				this.position = i;
				text.setText((position + 1) + "/" + photoChatList.size());
			}
		}

	}

	/**
	 * ViewPager creates pages lazily; each page is a new ZoomImageView that is added to the
	 * container and returned as its own key, which isViewFromObject checks by identity.
	 */
	public class MyAdapter extends PagerAdapter {
		private List<Chat> photoChatList;

		public MyAdapter(List<Chat> photoChatList) {
			this.photoChatList = photoChatList;
		}

		@Override
		public int getCount() {
			return photoChatList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			View view = (View) object;
			Object obj = view.getTag();
			if (obj instanceof Bitmap)
				((Bitmap) view.getTag()).recycle();
			((ViewPager) container).removeView(view);
		}

		@Override
		public Object instantiateItem(View container, final int position) {
			ZoomImageView imageView;
			imageView = new ZoomImageView(DialogPictureActivity.this);
			Chat mesChat = photoChatList.get(position);
			// A locally stored copy takes priority; it is looked up as the chat id plus .jpg under
			// the dialog image directory.
			String imgPath = SettingManager.DIALOG_IMAGE_PATH + "/"
					+ mesChat.getId() + ".jpg";
			File imageFile = new File(imgPath);
			
			if (imageFile.exists()) {
				Log.e("picview","pic1");
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode reads only the dimensions, without allocating pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imgPath, options);
				int imgWidth = options.outWidth;
				int imgHeight = options.outHeight;
				// The image is downsampled only when it exceeds the screen; for example, 3000x4000
				// on a 1080x1920 display gives max(4000/1920+1, 3000/1080+1) = max(3, 3) = 3.
				if (imgHeight > DeviceInfo.displayHeight
						|| imgWidth > DeviceInfo.screenWidth) {
					options.inSampleSize = Math
							.max(imgHeight / DeviceInfo.displayHeight + 1,
									imgWidth / DeviceInfo.screenWidth + 1);
				}
				options.inJustDecodeBounds = false;
				Bitmap bitmap = BitmapFactory.decodeFile(imgPath, options);
				imageView.setImageBitmap(bitmap);

			} else {
				Log.e("picview","pic2");
				// Without a local file, only content type 10 gets a picture; chats of any other
				// type leave the page blank.
				if (mesChat.getContentType() == 10) {
					// The thumbnail decides the placeholder and error drawable: the decoded
					// embedded thumbnail if present, otherwise the app icon background.
					if (mesChat.getChatPhoto().getThumb() == null) {
						options = new RequestOptions()
								.placeholder(R.drawable.app_icon_bg)
								.error(R.drawable.app_icon_bg);
					} else {
						String embed = mesChat.getChatPhoto().getThumb()
								.getEmbed();
						if (embed != null && !embed.equals("")) {
							try {
								bm = ImageUtil.base64ToBitmap(embed, "", "");
								// 压缩图片，减小内存占用
								bm = ImageUtil.resizeImage(bm,
										UICommonUtil.dp2px(
												DialogPictureActivity.this, 400));
							} catch (Throwable e) {
								// If decoding or resizing throws, the thumbnail is decoded again
								// without resizing and used as is.
								bm = ImageUtil.base64ToBitmap(embed, "", "");
								SeuLogUtil.error(e);
							}
							BitmapDrawable bitmapDrawable = new BitmapDrawable(
									bm);
							options = new RequestOptions()
									.placeholder(bitmapDrawable)
									.error(bitmapDrawable);
						} else {
							options = new RequestOptions()
									.placeholder(R.drawable.app_icon_bg)
									.error(R.drawable.app_icon_bg);
						}
					}
					// For deliver status 7, 6 or 3, the full picture is not fetched; the Glide
					// call only applies the thumbnail-based options.
					if (mesChat.getDeliverStatus() == 7
							|| mesChat.getDeliverStatus() == 6
							|| mesChat.getDeliverStatus() == 3) {
						Glide.with(getApplicationContext())
								.load("")
								.apply(options)
								.into(imageView);
					} else {
						// Full picture sources are tried in order: embedded base64, then the
						// source URL through Glide, then the resource id resolved to a URL and
						// loaded with Picasso. The first non-empty source is used.
						if (mesChat.getChatPhoto().getPic() != null) {
							String embed = mesChat.getChatPhoto().getPic()
									.getEmbed();
							if (embed != null && !embed.equals("")) {
								imageView.setImageBitmap(ImageUtil.base64ToBitmap(embed, "", ""));
							} else {
								String imgSrc = mesChat.getChatPhoto().getPic()
										.getSrc();
								if (imgSrc != null && !imgSrc.equals("")) {
									Glide
									.with(DialogPictureActivity.this)
									.load(imgSrc)
									.apply(options)
									.into(imageView);
								} else {
									String resId = mesChat.getChatPhoto()
											.getPic().getResId();
									if (resId != null && !resId.equals("")) {
										String fileUrl = (SeuUtil.analyzeFileUrl(
												resId, mesChat.getId()));
										// Picasso holds the Target weakly, so the image view keeps
										// it as its tag until the load finishes.
										Target target = new Target() {
													@Override
													public void onBitmapLoaded(
															Bitmap bitmap,
															Picasso.LoadedFrom from) {
														progressBar.setVisibility(View.GONE);
														imageView
																.setImageBitmap(bitmap);
													}
													@Override
													public void onBitmapFailed(
															Exception e,
															Drawable errorDrawable) {
														progressBar.setVisibility(View.GONE);
													}
													@Override
													public void onPrepareLoad(
															Drawable placeHolderDrawable) {
														progressBar.setVisibility(View.VISIBLE);
													}
												};
										imageView.setTag(target);
										Picasso.get()
												.load(fileUrl)
												.into(target);
									}
								}
							}
						}
					}
				}
			}
			((ViewPager) container).addView(imageView);
			return imageView;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the last decoded thumbnail is recycled here, once the screen is gone.
		if (bm != null) {
			bm.recycle();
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
		// The hardware menu key opens the same save flow as the function button, and the event
		// still reaches the default handler.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			passToSaveActivity();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 跳到图片保存页面
	 */
	private void passToSaveActivity() {
		// Uses the pager's current item rather than the opening position, so whatever page is on
		// screen is saved.
		Chat curChat = photoChatList.get(viewPager.getCurrentItem());
		Intent intent = new Intent(this, DialogSavePicActivity.class);
		if (curChat != null && curChat.getChatPhoto() != null
				&& curChat.getChatPhoto().getPic() != null) {
			String embed = curChat.getChatPhoto().getPic().getEmbed();
			// Embedded pictures are written here directly as JPEG at quality 90 under a random
			// numeric name, and no save screen is started; other pictures go to
			// DialogSavePicActivity with a URL.
			if (embed != null && !embed.equals("")) {
				String path = SettingManager.DIALOG_OTHER_APK_PATH + "/" + RandomUtils.nextLong()
						+ ".jpg";
				File f = new File(path);
				// mkdir creates only the last directory level, so the directory above it must
				// already exist.
				if (!f.getParentFile().exists()) {
					f.getParentFile().mkdir();
				}
				FileOutputStream fos;
				try {
					Bitmap b = ImageUtil.base64ToBitmap(embed, "", "");
					fos = new FileOutputStream(f);
					b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					fos.flush();
					fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				} catch (IOException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				toast("图片已成功保存至：" + path);
			} else {
				// The URL extra comes from the source URL, or else from the resource id; if
				// neither is set, the save screen starts with only the chat id.
				String imageUrl = curChat.getChatPhoto().getPic().getSrc();
				if (imageUrl != null && !imageUrl.equals("")) {
					intent.putExtra("imgUrl", imageUrl);
				} else {
					String resId = curChat.getChatPhoto().getPic().getResId();
					if (resId != null && !resId.equals("")) {
						intent.putExtra("imgUrl",
								SeuUtil.analyzeFileUrl(resId, curChat.getId()));
					}
				}

				intent.putExtra("chatId", curChat.getId());
				startActivity(intent);
			}
		}
	}
	
	/**
	 * 监听浏览图片
	 */
	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// Also runs while dragging; position is the page at the left edge, shown counted from
			// 1.
			text.setText((position + 1) + "/" + photoChatList.size());

		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};
	
	/**
	 * 监听保存图片
	 */
	private View.OnClickListener functionButListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			passToSaveActivity();
		}
	};
}
