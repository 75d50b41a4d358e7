/*
 * Shows a picture-action dialog that can save, delete, forward or dismiss a picture, set up from
 * intent extras that are read once in onCreate. Saving runs on a background thread. It copies the
 * image, fetched through Glide or taken from the bundled user drawable, into a local file named by
 * the MD5 of its URL, then asks the media scanner to index that file. Forwarding builds a
 * reference chat from the stored chat or album picture and opens DialogRefSelectConvActivity.
 * Deleting posts the IDs to the server and, on success, removes the local row and returns
 * RESULT_OK.
 */
package com.minonix.iportal.msg.dialog;

import static com.bumptech.glide.request.target.Target.SIZE_ORIGINAL;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.RelativelyLoginSudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatPhoto;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.MdUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogSavePicActivity extends RelativelyLoginSudyActivity {
	private RadioButton savePicture;// 保存到相册
	private RadioButton conceOption;// 取消操作
	private RadioButton deleteButton;
	private RadioButton sendButton;
	/**
	 * Photo, album and box IDs come from extras and are sent together in the delete request; a
	 * non-empty boxId also enables forwarding.
	 */
	private String currentPhotoId;
	private String albumId;
	private String boxId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_photos);
		savePicture = ((RadioButton) findViewById(R.id.btn_save_pic));
		conceOption = (RadioButton) findViewById(R.id.btn_cancel_pic);
		savePicture.setOnClickListener(savePicListener);
		conceOption.setOnClickListener(conceOptionListener);
		deleteButton=(RadioButton) findViewById(R.id.btn_delete_pic);
		deleteButton.setOnClickListener(deletePicListener);
		sendButton=(RadioButton) findViewById(R.id.btn_send_pic);
		sendButton.setOnClickListener(sendPicListener);

		// Must run after deleteButton is assigned, because initIntent may make it visible, and
		// before the boxId check below, which needs the extra.
		initIntent();
		if(boxId!=null&&boxId.length()>0){
			sendButton.setVisibility(View.VISIBLE);
		}else{
			sendButton.setVisibility(View.GONE);
		}
	}

	/**
	 * An absent extra leaves its field null, and the delete button stays in its layout-defined
	 * visibility unless hasDelete is true.
	 */
	private void initIntent(){
		Intent intent=getIntent();
		boolean hasDelete=intent.getBooleanExtra("hasDelete",false);
		if(hasDelete){
			deleteButton.setVisibility(View.VISIBLE);
		}
		if(intent.getStringExtra("currentPhotoId")!=null){
			currentPhotoId=intent.getStringExtra("currentPhotoId");
		}
		if(intent.getStringExtra("albumId")!=null){
			albumId=intent.getStringExtra("albumId");
		}
		if(intent.getStringExtra("boxId")!=null){
			boxId=intent.getStringExtra("boxId");
		}
		if(intent.getStringExtra("chatId")!=null){
			chatId=intent.getStringExtra("chatId");
		}
	}

	private View.OnClickListener savePicListener = (v) -> {
		final Activity that = this;

		// The imgUrl extra must be present; it is trimmed so that stray spaces do not change the
		// MD5-based file name.
		final String imgUrl = getIntent().getExtras().get("imgUrl")
				.toString().trim();
		// 开启异步线程, 保存到本地相册中
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> {
			try {
				// 获取原图文件
				Bitmap bitmap;

				String prefix = SettingManager.DIALOG_OTHER_APK_PATH + "/";
				// The same URL always maps to the same file name, and the exists check below
				// relies on that to detect an earlier save.
				String name = MdUtil.MD5(imgUrl) + ".png";
				String filePath = prefix + name;
				File targetFile = new File(filePath);

				if (!targetFile.getParentFile().exists()) {
					// mkdir creates only the last directory level, so the folder above it must
					// already exist.
					targetFile.getParentFile().mkdir();
				}

				if (! targetFile.exists()){
					if (!imgUrl.startsWith("drawable://")) {
						// get() blocks until Glide has the full-size file, which is why this runs
						// off the UI thread.
						FutureTarget<File> future = Glide.with(that).load(imgUrl).downloadOnly(SIZE_ORIGINAL, SIZE_ORIGINAL);
						File oldFile = future.get();
						SeuUtil.copyFile(oldFile,targetFile);
					}else{
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.user);
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(targetFile);
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
							fos.flush();
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								if (fos != null) {
									fos.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

					}

					// 更新UI提示
					that.runOnUiThread(() -> {
						toast("图片已成功保存至：" + filePath);
					});

					// The scans and finish run only after a new save; the UI toast is posted first
					// but may appear after these calls.
					scanPhoto(filePath);
					scanDirAsync(filePath);
					that.finish();
				}else{
					that.runOnUiThread(() -> {
						toast("图片已保存过了");
					});
				}
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
	};
	private View.OnClickListener deletePicListener=(view)->{
		deleteAlbumPicNet();
	};

	private String chatId;

	private View.OnClickListener sendPicListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String sendContent="";
			String resId="";
			String thumbResId="";

			// A chat source takes priority over currentPhotoId; the chat's stored content is
			// reused as the sent content.
			if(chatId!=null&&!chatId.equals("")){
				try {
					Chat chat =  DBHelper.getInstance(DialogSavePicActivity.this).getChatDao().queryForId(chatId);
					sendContent=chat.getContent();
					resId= ChatOperationUtil.getResId(chat);
					thumbResId=ChatOperationUtil.getThumbResId(chat);

					// IDs gain a reference prefix unless they already have one; for example, resId
					// "abc" in chat "42" becomes "ref:42:abc".
					if(resId.length()>0&&!resId.startsWith("ref")){
						resId="ref:"+chatId+":"+resId;
					}
					if(thumbResId.length()>0&&!thumbResId.startsWith("ref")){
						thumbResId="ref:"+chatId+":"+thumbResId;
					}
				} catch (SQLException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}else{
				ChatPhoto chatPhoto=new ChatPhoto();
				try {
					AlbumPicture picture=DBHelper.getInstance(DialogSavePicActivity.this).getAlbumPictureDao().queryForId(currentPhotoId);
					// An unknown photo ID ends the click without forwarding anything.
					if(picture==null){
						return ;
					}
					GroupPicture picContent = ReflectUtil.fromJsonString(
							picture.getPicContent(), GroupPicture.class);
					ChatPic photo = new ChatPic();
					photo.setResId(picContent.getPic().getResId());
					photo.setFormat("jpg");
					chatPhoto.setPic(photo);

					ChatThumb chatThumb = new ChatThumb();
					// A missing thumbnail gives an empty thumb resId, which later causes
					// setThumbResId to be skipped.
					chatThumb.setResId(picContent.getThumb()!=null?picContent.getThumb()
							.getResId():"");
					chatThumb.setFormat("jpg");
					chatPhoto.setThumb(chatThumb);

					// 设置图片相关信息
					sendContent = ReflectUtil.toJsonString(chatPhoto);


					resId= picContent.getPic().getResId();
					thumbResId=picContent.getThumb()!=null?picContent.getThumb().getResId():"";
					// Same prefix rule as the chat branch, keyed by the photo ID instead of the
					// chat ID.
					if(resId.length()>0&&!resId.startsWith("ref")){
						resId="ref:"+currentPhotoId+":"+resId;
					}
					if(thumbResId.length()>0&&!thumbResId.startsWith("ref")){
						thumbResId="ref:"+currentPhotoId+":"+thumbResId;
					}
				} catch (SQLException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}

			Chat refChat = ChatOperationUtil.refChat(DialogSavePicActivity.this, sendContent,10);
			// IDs stay empty when the lookup threw SQLException, and the reference chat is then
			// sent without them.
			if(resId.length()>0){
				ChatOperationUtil.setResId(refChat, resId);
			}
			if(thumbResId.length()>0){
				ChatOperationUtil.setThumbResId(refChat, thumbResId);
			}
			refChat.setDeliverStatus(2);
			Intent intent=new Intent(DialogSavePicActivity.this,DialogRefSelectConvActivity.class);
			intent.putExtra("refChat", refChat);
			startActivity(intent);
		}
	};

	/**
	 * 取消预览图片
	 */
	private View.OnClickListener conceOptionListener = (v) -> {
		finish();
	};

	/**
	 * @param imagePath
	 *            待扫描的文件路径
	 */
	private void scanPhoto(final String imagePath) {
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File file = new File(imagePath);
		Uri contentUri = Uri.fromFile(file);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
	}

	public static final String ACTION_MEDIA_SCANNER_SCAN_DIR = "android.intent.action.MEDIA_SCANNER_SCAN_DIR";
	public void scanDirAsync(String dir) {
		File file = new File(dir);
		Intent scanIntent = new Intent(ACTION_MEDIA_SCANNER_SCAN_DIR);
		Uri contentUri;
		if (Build.VERSION.SDK_INT >= 24) {
			contentUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
		} else {
			contentUri = Uri.fromFile(file);
		}
		scanIntent.setData(contentUri);
		getApplicationContext().sendBroadcast(scanIntent);
	}


	/**
	 * 从服务器中删除一张照片
	 */
	private void deleteAlbumPicNet(){
		// The same photo, album and box IDs read from the intent identify the picture to the
		// server.
		RequestParams requestParams=new RequestParams();
		requestParams.put("photoIds",currentPhotoId);
		requestParams.put("albumId",albumId);
		requestParams.put("boxId",boxId);
		SeuHttpClient.getClient().post(Urls.GROUP_DELETE_ALBUM_PHOTO_URL,requestParams, new SudyJsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers,
									  JSONObject response) {
					if(response!=null){
						try {
							String resultString=response.getString("result");
							// Only a result of "1" counts as success; any other value has its
							// reason logged and leaves the dialog open.
							if(resultString.equals("1")){
								try {
									DBHelper.getInstance(getApplicationContext())
											.getAlbumPictureDao().executeRaw("delete from t_m_albumpicture where photoId=?",currentPhotoId);
									toast("刪除成功");
								} catch (SQLException e) {
									e.printStackTrace();
									SeuLogUtil.error(e);
								}
								// RESULT_OK is set even if the local delete threw, because the
								// server has already accepted the deletion.
								setResult(RESULT_OK);
								finish();
							}else{
								String reason=response.getString("reason");
								SeuLogUtil.error(getApplicationContext().getClass().getName(), reason);
							}
						}catch (JSONException e){
							SeuLogUtil.error(e);
						}


					}
					// The parent handler is called after the local handling, whatever the outcome.
					super.onSuccess(statusCode, headers, response);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
									  Throwable throwable, JSONObject errorResponse) {
					// Failures only reach the parent handler; no toast is shown here and the
					// dialog stays open.
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}
		});
	}
}
