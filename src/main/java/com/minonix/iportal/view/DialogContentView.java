/*
 * Builds the chat input bar: a text field, a hold-to-talk voice button, a right-hand button that
 * switches between voice toggle and send, and two swipeable panels below it, one of smiley grids
 * and one of function cells such as photo, file, location and link. The constructor inflates the
 * layout, fills the smiley and function lists in initData, binds both pagers in initView, then
 * attaches the listeners. The flags isEmotion, isVoice and isMore record which panel or mode is
 * showing and are flipped by the toggle handlers, while isClicking blocks a new toggle until a
 * delayed panel show has finished. Sending, voice gestures and function launches go out through
 * SendListerner, VoiceListener and the activity or fragment set on the view.
 */
package com.minonix.iportal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.msg.dialog.DialogLinkActivity;
import com.minonix.iportal.msg.dialog.DialogMapActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.file.MsgFileSelectActivity;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.ImageSelectionUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SmileyParser;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("InflateParams")
public class DialogContentView extends LinearLayout{
	
	private Context context;
	private LayoutInflater mInflater;
	public ViewPager mPager;
	/**
	 * One map per smiley, holding a Bitmap under "icon" and its index under "textItem"; initData
	 * fills it and MyPageAdapter slices it twenty per page.
	 */
	List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private SendListerner sendListener;
	private MoreListerner moreListener;
	VoiceListener voiceListener;
	private MyPageAdapter mAdapter;
	private List<View> viewPages;
	private CirclePageIndicator cpIndicator;
	private EditText dialogContent;
	private ImageView imEmotion;
	TextView dialogVoice;
	private ImageView voiceSend;
	private ImageView moreView;
	private boolean isEmotion = false;
	private boolean isVoice = false;
	private boolean isMore = false;
	private CirclePageIndicator moreIndicator;
	private ViewPager moreViewPager;
	private SmileyParser parser;
	
	/**
	 * needSend and the touch coordinates are shared by the voice button's touch handler and its
	 * timeout task; needSend is reset to true on each press and cleared while the finger is slid
	 * up.
	 */
	boolean needSend = true; 
	float oldX = 0f;
	float oldY = 0f;
	float newX = 0f;
	float newY = 0f;
	
	private boolean isClicking = false;	//标识是否正在点击
	
	/**
	 * Delegates to the two-argument constructor, which does all of the setup; the assignment after
	 * it repeats the one done there.
	 */
	public DialogContentView(Context context) {
		this(context,null);
		this.context = context;
	}

	/**
	 * Collapses both panels and resets both panel icons and flags; the keyboard and the voice mode
	 * are left as they are.
	 */
	public void hideInputSoft(){
		imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
		moreView.setImageResource(R.drawable.more_icon_dialog_msg);
		mPager.setVisibility(View.GONE);
		cpIndicator.setVisibility(View.GONE);
		moreViewPager.setVisibility(View.GONE);
		moreIndicator.setVisibility(View.GONE);
		isEmotion = false;
		isMore = false;
	}
	/**
	 * Opens the keyboard for the text field, collapses the emoji panel and clears both panel
	 * flags.
	 */
	public void openInputSoft(){
		com.minonix.iportal.util.SoftInputUtil.openSoftInput(dialogContent);
		imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
		mPager.setVisibility(View.GONE);
		cpIndicator.setVisibility(View.GONE);
		isEmotion = false;
		isMore = false;
	}

	public DialogContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = mInflater.inflate(R.layout.dialog_content_view, this,true);
		// Inflating with attachToRoot true makes v this view, so the lookups here and in initView
		// search the inflated layout. initData must run before initView because MorePageAdapter is
		// built over functionData; that list already exists here because field initializers run
		// before the constructor body.
		initData();
		initView();
		imEmotion = (ImageView) v.findViewById(R.id.dialog_emotion_icon);
		dialogContent = (EditText) v.findViewById(R.id.dialog_content);
		dialogVoice = (TextView) v.findViewById(R.id.dialog_voice_btn);
		voiceSend = (ImageView) v.findViewById(R.id.dialog_voice_send);
		moreView = (ImageView) v.findViewById(R.id.dialog_more_icon);
		// Tapping the text field while a panel is open closes that panel and brings up the
		// keyboard; the focus listener below repeats this for focus gained without a tap.
		dialogContent.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mPager.getVisibility() == View.VISIBLE) {
					com.minonix.iportal.util.SoftInputUtil
							.openSoftInput(dialogContent);
					imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
					mPager.setVisibility(View.GONE);
					cpIndicator.setVisibility(View.GONE);
					isEmotion = false;
				} 
				if (moreViewPager.getVisibility() == View.VISIBLE) {
					com.minonix.iportal.util.SoftInputUtil
							.openSoftInput(dialogContent);
					moreView.setImageResource(R.drawable.more_icon_dialog_msg);
					moreViewPager.setVisibility(View.GONE);
					moreIndicator.setVisibility(View.GONE);
					isMore = false;
				}
			}
		});
		dialogContent.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (mPager.getVisibility() == View.VISIBLE) {
						com.minonix.iportal.util.SoftInputUtil
								.openSoftInput(dialogContent);
						imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
						mPager.setVisibility(View.GONE);
						cpIndicator.setVisibility(View.GONE);
						isEmotion = false;
					} 
					if (moreViewPager.getVisibility() == View.VISIBLE) {
						com.minonix.iportal.util.SoftInputUtil
								.openSoftInput(dialogContent);
						moreView.setImageResource(R.drawable.more_icon_dialog_msg);
						moreViewPager.setVisibility(View.GONE);
						moreIndicator.setVisibility(View.GONE);
						isMore = false;
					}
				}
				
			}
		});
		// Emoji toggle. Ignored while a previous toggle is still pending or while recording is in
		// progress.
		imEmotion.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isClicking){	//当正在点击切换面板是不接受新的点击事件
					return;
				}
				//如果正在录音，屏蔽掉切换表情的点击事件
				if(DialogPersonActivity.isRecording){
					return;
				}
				isClicking = true;
				// Opening: voice mode is dropped first so the text field is visible again, then
				// the keyboard is hidden and r shows the panel 200 ms later. isClicking stays true
				// until r runs.
				if (!isEmotion) {	//表情面板是隐藏的
					if (isVoice) {	//如果正在显示录音按钮
						dialogVoice.setVisibility(View.GONE);
						dialogContent.setVisibility(View.VISIBLE);
						voiceSend.setImageResource(R.drawable.audio_icon_dialog_msg);
						dialogContent.requestFocus();
						isVoice = false;
					}
					//隐藏输入法
					com.minonix.iportal.util.SoftInputUtil.hideSoftInput(imEmotion);
					//延迟显示表情框，避免与隐藏键盘冲突
					Handler mHandler = new Handler();
					mHandler.postDelayed(r, 200);
				}else {	//表情面板是显示的
					//替换表情面板图标
					dialogContent.requestFocus();
					// Closing: focus returns to the field with the keyboard, the panel is hidden
					// at once and isClicking is released immediately.
					com.minonix.iportal.util.SoftInputUtil
							.openSoftInput(dialogContent);
					imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
					mPager.setVisibility(View.GONE);
					cpIndicator.setVisibility(View.GONE);
					isClicking = false;
				}
				moreView.setImageResource(R.drawable.more_icon_dialog_msg);
				isMore = false;
				// Flipped after either branch, so it already reads true when the opening branch
				// returns, before r has shown the panel.
				isEmotion = !isEmotion;
			}
		});
		dialogContent.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// An empty field shows the voice toggle and any text shows the send button; when
				// Urls.NanWaiTeacher is 1 the send button stays in both cases, matching the
				// constructor's setup.
				if ((dialogContent.getText() == null || dialogContent.getText()
						.toString().equals("")) && Urls.NanWaiTeacher != 1) {
					voiceSend.setImageResource(R.drawable.audio_icon_dialog_msg);
					voiceSend.setOnClickListener(_voiceListener);
				}else {
					voiceSend.setImageResource(R.drawable.send_comment_detail);
					voiceSend.setOnClickListener(_sendListener);
				} 
				if (!isGroup) {
					return;
				} 
				// In group chats, typing a single "@" (one character inserted, none replaced)
				// hides the keyboard.
				if (before == 0 && count==1) {
					if (s.subSequence(start, start+1).toString().equals("@")) {
						com.minonix.iportal.util.SoftInputUtil.hideSoftInput(imEmotion);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (!isGroup) {
					return;
				}
				// Checks the text about to be removed; when it is a whole <at .../> tag, the whole
				// mention is cut instead, from the last "@" before the tag to the end of the
				// removed range. Example: deleting the tag in "hi @Li<at .../>" leaves "hi " with
				// the cursor at 3. Without an earlier "@" nothing extra happens.
				String string = s.subSequence(start, start + count).toString();
				//删除@标签时连同前面的@名称一起删除
				if (string.startsWith("<at") && string.endsWith(">")) {
					CharSequence temp = s.subSequence(0, start);
					String temp1 = temp.toString();
					int lastIndex = temp1.lastIndexOf("@");
					if (lastIndex != -1) {
						temp = s.subSequence(0, lastIndex);
						String temp2 = temp.toString();
						CharSequence temp3 = s.subSequence(start + count, s.length());
						String temp4 = temp3.toString();
						dialogContent.setText(parser.replace(temp2+temp4, isGroup));
						dialogContent.setSelection(lastIndex);
					}
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Same pattern as the emoji toggle, with m as the delayed step and isMore as the flag.
		moreView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isClicking){	//当正在点击切换面板是不接受新的点击事件
					return;
				}
				//如果正在录音，屏蔽掉切换更多面板的点击事件
				if(DialogPersonActivity.isRecording){
					return;
				}
				isClicking = true;
				if (!isMore) {	//更多面板是隐藏的
					
					//隐藏输入法
					com.minonix.iportal.util.SoftInputUtil.hideSoftInput(imEmotion);
					
					//延迟显示更多面板，避免与隐藏键盘冲突
					Handler mHandler = new Handler();
					mHandler.postDelayed(m, 200);
				}else {	//更多面板是显示的
					//替换更多面板图标
					dialogContent.requestFocus();
					com.minonix.iportal.util.SoftInputUtil
							.openSoftInput(dialogContent);
					moreView.setImageResource(R.drawable.more_icon_dialog_msg);
					moreViewPager.setVisibility(View.GONE);
					moreIndicator.setVisibility(View.GONE);
					isClicking = false;
				}
				// In both branches voice mode and the emoji panel are dropped: the text field is
				// shown again and the other two icons are reset.
				dialogVoice.setVisibility(View.GONE);
				dialogContent.setVisibility(View.VISIBLE);
				voiceSend.setImageResource(R.drawable.audio_icon_dialog_msg);
				imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
				isEmotion = false;
				isVoice = false;
				isMore = !isMore;
			}
		});
		// Hold-to-talk gesture: a press starts recording through setDown and a timer, sliding
		// switches between send and cancel, and release or the timer ends it with setUp. cancelled
		// records that setUp has already run for the current press.
		dialogVoice.setOnTouchListener(new OnTouchListener() {
			boolean cancelled;
			Timer timer;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					cancelled = false;
					needSend = true;
					oldX = event.getX();
					oldY = event.getY();
					// voiceListener must be set before the first press.
					voiceListener.setDown(v, event);
					dialogVoice.setText("松开发送");
					// After 60000 ms the task ends the recording itself with the current needSend
					// and sets cancelled, so the later release is ignored; if the release came
					// first, the check on cancelled makes the task do nothing.
					timer = new Timer();
					//录音超过一分钟自动结束
					timer.schedule(new TimerTask(){
						
						@Override
						public void run() {
							AsyncUtil.runOnMainThread(new Runnable() {
								
								@Override
								public void run() {
									if (cancelled) {
										return;
									}
									voiceListener.setUp(null, null, needSend);
									dialogVoice.setText("按住说话");
									cancelled = true;
								}
							});
						}
					}, 60000);
					break;
				case MotionEvent.ACTION_MOVE:
					if (cancelled) {	//当取消后不响应任何滑动事件
						return true;
					}
					newX = event.getX();
					newY = event.getY();
					// Only vertical distance counts: a finger more than 150 px above the press
					// point means cancel. Example: press at y=400 and move to y=230 gives 170, so
					// needSend becomes false; moving back to y=300 gives 100 and re-enables
					// sending.
					if ((oldY - newY) > 150) {
						dialogVoice.setText("松开手指，取消发送");
						needSend = false;
					}else {
						dialogVoice.setText("松开发送");
						needSend = true;
					}
					voiceListener.setMove(v, event, needSend);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// If the timeout already ended the recording, lifting the finger does nothing
					// more. Otherwise the pending timeout is cancelled before setUp is called, so
					// setUp runs only once. A cancelled gesture never sends.
					if (!cancelled) {
						timer.cancel();
						voiceListener.setUp(v, event, needSend && event.getAction() == MotionEvent.ACTION_UP);
						dialogVoice.setText("按住说话");
					}
					
					break;
				}
				return true;
			}
		});
		parser = new SmileyParser(context);
		// When Urls.NanWaiTeacher is 1 the more button is hidden and the right button is a send
		// button from the start; otherwise it starts as the voice toggle. Both listeners are field
		// initializers, so they are already set here.
		if (Urls.NanWaiTeacher == 1) {
			moreView.setVisibility(View.GONE);
			voiceSend.setImageResource(R.drawable.send_comment_detail);
			voiceSend.setOnClickListener(_sendListener);
		}else {
			voiceSend.setOnClickListener(_voiceListener);
		}
	}
	
	/**
	 * Delayed second half of opening the emoji panel: hides the more panel, swaps the emoji icon
	 * for the text icon and releases isClicking.
	 */
	Runnable r = new Runnable() {
		
		@Override
		public void run() {
			moreViewPager.setVisibility(View.GONE);
			moreIndicator.setVisibility(View.GONE);
			imEmotion.setImageResource(R.drawable.text_icon_dialog_msg);
			mPager.setVisibility(View.VISIBLE);
			cpIndicator.setVisibility(View.VISIBLE);
			isClicking = false;
		}
	};
	
	/**
	 * Delayed second half of opening the more panel, mirroring r.
	 */
	Runnable m = new Runnable() {
		
		@Override
		public void run() {
			mPager.setVisibility(View.GONE);
			cpIndicator.setVisibility(View.GONE);
			moreView.setImageResource(R.drawable.text_icon_dialog_msg);
			moreViewPager.setVisibility(View.VISIBLE);
			moreIndicator.setVisibility(View.VISIBLE);
			isClicking = false;
		}
	};
	
	/**
	 * Clears both lists first, so a rerun from setIsGroup rebuilds them without duplicate entries.
	 */
	private void initData() {
		items.clear();
		functionData.clear();
		// Loads drawables named smiley_0 to smiley_99 by name from package SeuUtil.SUDY_TAG; the
		// order must match R.array.smiles, because a click uses the same index to pick the
		// inserted text.
		for (int i = 0; i < 100; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			int image = getResources().getIdentifier("smiley_" + i, "drawable",SeuUtil.SUDY_TAG);
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), image);
			item.put("icon", bitmap);
			item.put("textItem", String.valueOf(i));
			items.add(item);
		}
		MoreFunction photo = new MoreFunction();
		photo.setTitle("照片");
		photo.setListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//如果在录音不能操作照片
				if(DialogPersonActivity.isRecording){
					return;
				}
				// The picker is started from the fragment when one is set, so its result returns
				// there; otherwise from the activity.
				if (fragment != null) {
					ImageSelectionUtil.create(fragment, null, 1,
							1000);
        		}else {
        			ImageSelectionUtil.create(activity, null, 1,
        					1000);
        		}
			}
		});
		// Icon ids are kept as decimal strings and turned back with Integer.parseInt in
		// MoreGridAdapter, so each must be a valid resource id.
		photo.setIconUrl("2131230943");
		functionData.add(photo);
		MoreFunction file = new MoreFunction();
		file.setTitle("文件");
		file.setListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both branches pass activity, so it must be set even when a fragment is used.
				if (fragment != null) {
	    			MsgFileSelectActivity.startActivity(activity, 1, fragment);
				}else {
					MsgFileSelectActivity.startActivity(activity, 1, null);
				}
			}
		});
		file.setIconUrl("2131230940");
		functionData.add(file);
		MoreFunction location = new MoreFunction();
		location.setTitle("位置");
		location.setListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Request code 5019 marks the location result in whichever onActivityResult
				// receives it; the link item uses 5020.
				if (fragment != null) {
					Intent intent = new Intent(activity, DialogMapActivity.class);
					fragment.startActivityForResult(intent, 5019);
				}else {
					Intent intent = new Intent(activity, DialogMapActivity.class);
					activity.startActivityForResult(intent, 5019);
				}
			}
		});
		location.setIconUrl("2131230944");
		functionData.add(location);
		MoreFunction link = new MoreFunction();
		link.setTitle("链接");
		link.setListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (fragment != null) {
					Intent intent = new Intent(activity, DialogLinkActivity.class);
					fragment.startActivityForResult(intent, 5020);
				}else {
					Intent intent = new Intent(activity, DialogLinkActivity.class);
					activity.startActivityForResult(intent, 5020);
				}
			}
		});
		link.setIconUrl("2131230941");
		functionData.add(link);
		//如果视频打开
		String videoStatus = PreferenceUtil.getInstance(context).queryPersistSysString("videoIsOpen");
		// The video item is added only when the persisted "videoIsOpen" value equals "1".
		if (videoStatus!=null && videoStatus.equals("1")) {
			MoreFunction video = new MoreFunction();
			video.setTitle("视频");
			video.setListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			video.setIconUrl("2131230941");
			functionData.add(video);
		}
		// Items after this point are for group chats only; during construction isGroup is still
		// false, so they appear only after setIsGroup reruns this method.
		if (!isGroup) {
			return;
		}
		MoreFunction topic = new MoreFunction();
		topic.setTitle("公告");
		topic.setListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		topic.setIconUrl("2131230942");
		functionData.add(topic);
	}
	
	/**
	 * The five inflated views serve only to size the emoji pager; each pager is then bound to its
	 * circle indicator.
	 */
	private void initView() {
		viewPages = new ArrayList<View>();
		mInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < 5; i++) {
			View layout = mInflater.inflate(R.layout.item_view_pager_app, null);
			viewPages.add(layout);
		}
		mAdapter = new MyPageAdapter(viewPages);
		mPager = (ViewPager) findViewById(R.id.dialog_imageview_pager_apps);
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(0);
		cpIndicator = (CirclePageIndicator) findViewById(R.id.dialog_imageview_indicator_apps);
		cpIndicator.setViewPager(mPager);
		//开始加载更多功能
		MorePageAdapter adapter = new MorePageAdapter(this.getContext(),functionData);
		// The adapter keeps a reference to functionData itself, so entries added later by initData
		// land in the same list.
		moreViewPager = (ViewPager) findViewById(R.id.dialog_view_pager_more);
		moreViewPager.setAdapter(adapter);
		moreIndicator = (CirclePageIndicator) findViewById(R.id.dialog_indicator_more);
		moreIndicator.setViewPager(moreViewPager);
	}
	
	
	public void setSendListerner(SendListerner sl){
		sendListener = sl;
	}
	public void setMoreListerner(MoreListerner ml){
		this.moreListener = ml;
	}
	public void setVoiceListener(VoiceListener vl){
		this.voiceListener = vl;
	}
	
	/**
	 * Rejects text whose trimmed length exceeds 500 with a toast and keeps it; otherwise passes
	 * the untrimmed text to sendListener, which must be set, and clears the field, which through
	 * the text watcher turns the button back to the voice toggle unless Urls.NanWaiTeacher is 1.
	 */
	OnClickListener _sendListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (dialogContent.getText().toString().trim().length()>500) {
				ToastUtil.show("输入的长度超过最大长度"); 
				return;
			}
			sendListener.sendClick(dialogContent.getText().toString());
			dialogContent.setText("");
		}
	};
	
	/**
	 * Toggles between text and voice mode. Leaving voice mode shows the field again with the
	 * keyboard; entering it hides the emoji panel and keyboard and shows the hold-to-talk button.
	 * The more panel is closed in both cases.
	 */
	OnClickListener _voiceListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(DialogPersonActivity.isRecording){
				return;
			}
			//如果当前为录音面板
			if (isVoice) {
				//切换为文本面板
				dialogVoice.setVisibility(View.GONE);
				dialogContent.setVisibility(View.VISIBLE);
				voiceSend.setImageResource(R.drawable.audio_icon_dialog_msg);
				dialogContent.requestFocus();
				com.minonix.iportal.util.SoftInputUtil.openSoftInput(dialogContent);
			}else {
				//如果当前为表情面板
				if(isEmotion){
					//切换为文本面板
					imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
					mPager.setVisibility(View.GONE);
					cpIndicator.setVisibility(View.GONE);
					//表情隐藏后切换至录音面板.
				}
				//隐藏输入法
				com.minonix.iportal.util.SoftInputUtil.hideSoftInput(imEmotion);
				//切换为录音面板
				dialogVoice.setVisibility(View.VISIBLE);
				dialogContent.setVisibility(View.GONE);
				voiceSend.setImageResource(R.drawable.text_icon_dialog_msg);
				
			}
			moreViewPager.setVisibility(GONE);
			moreIndicator.setVisibility(GONE);
			moreView.setImageResource(R.drawable.more_icon_dialog_msg);
			isEmotion = false;
			isMore = false;
			isVoice = !isVoice;
		}
	};
	
	public interface SendListerner{
		public void sendClick(String string);
	}
	
	public interface MoreListerner{
		public void moreClick();
	}
	/**
	 * setDown comes on press, setMove on each move with the current send or cancel state, and
	 * setUp once per press; setUp gets a null view and event when the 60-second timeout ends the
	 * recording.
	 */
	public interface VoiceListener{
		public void setMove(View v,MotionEvent event, boolean needSend);
		public void setUp(View v,MotionEvent event, boolean needSend);
		public void setDown(View v,MotionEvent event);
	}
	
	public EditText getEditText(){
		return dialogContent;
	}
	
	/**
	 * Pager of smiley grids; each page builds a fresh GridView over its slice of items.
	 */
	private class MyPageAdapter extends PagerAdapter {
		
		private List<View> mListViews;
		
		public MyPageAdapter(List<View> mListViews) {
			super();
			this.mListViews = mListViews;
		}
		
		@Override
		public int getCount() {
			// The list from initView has five views, giving 5 × 20 = 100 smiley slots.
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View container, final int position) {
			// Page position shows items position*20 to position*20+19, skipping indexes past the
			// list, then a Delete cell; with 100 items every page is full, so Delete sits at grid
			// position 20, which the click handler relies on.
			List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
			for (int i = position * 20; i < position * 20 + 20; i++) {
				
				if (i < items.size()) {
					datas.add(items.get(i));
				}
			}
			Map<String, Object> item = new HashMap<String, Object>();
			int image = getResources().getIdentifier("del_btn_nor", "drawable",SeuUtil.SUDY_TAG);
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), image);
			item.put("icon", bitmap);
			item.put("textItem", "Delete");
			datas.add(item);
			View appLayout = mInflater.inflate(R.layout.item_view_pager_app, null);
			GridView gridView = (GridView) appLayout.findViewById(R.id.article_create_emotion);
			SimpleAdapter mAdapter = new SimpleAdapter(DialogContentView.this.getContext(), datas, R.layout.item_app_emotion,
					new String[] { "icon" }, new int[] { R.id.item_app_emotion_image });
			// Binds the "icon" Bitmap to the image view; returning true for every view stops
			// SimpleAdapter's default binding.
			mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {

				@Override
				public boolean setViewValue(View view, Object data, String textRepresentation) {
					if (view instanceof ImageView) {
						((ImageView) view).setImageBitmap((Bitmap) data);
					}
					return true;
				}
			});
			gridView.setAdapter(mAdapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int itemPosition,
						long id) {
					// index maps the cell back to the smiley list: page 2, cell 3 gives 43, the
					// R.array.smiles entry inserted at the cursor. The whole text is then re-run
					// through parser.replace and the cursor placed after the inserted code.
					int index = position * 20 + itemPosition;
					if (itemPosition != 20) {
						int start = dialogContent.getSelectionStart();
						String[] smiles = getResources().getStringArray(R.array.smiles);
						String text = smiles[index];
						dialogContent.getText().insert(start, text);
						dialogContent.setText(parser.replace(dialogContent.getText().toString(), isGroup));
						dialogContent.setSelection(start + text.length());
					}else {	//删除按钮，删除光标前的一个表情或字符
						// Removes one character before the cursor, or a whole smiley code when the
						// text before the cursor ends with one; if several codes match, the last
						// one in the array sets the length. Example: cursor at 10 after a
						// 4-character code gives count 4 and the cursor moves to 6.
						int selectEnd = dialogContent.getSelectionStart();
						String temp = dialogContent.getText().toString();
						if (temp!=null && temp.length()>0) {
							String temp2 = temp.substring(0, selectEnd);
							if (temp2!=null && temp2.length()>0) {
								String temp3 = temp.substring(selectEnd, temp.length());
								int count = 1;
								for (String smiley : getResources().getStringArray(R.array.smiles)) {
									if (temp2.endsWith(smiley)) {
										count = smiley.length();
									}
								}
								temp2 = temp2.substring(0, temp2.length()-count)+temp3;
								dialogContent.setText(parser.replace(temp2, isGroup));
								dialogContent.setSelection(selectEnd-count);
							}
						}
					}
				}
			});
			((ViewPager) container).addView(gridView,0);
			return gridView;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return super.getPageTitle(position);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

	}
	
	private List<MoreFunction>	functionData	= new ArrayList<MoreFunction>();
	
	class MorePageAdapter extends PagerAdapter {
		private List<MoreFunction> functions;
		private LayoutInflater inflater;
		private Context ctx;
		
		public MorePageAdapter(Context ctx, List<MoreFunction> functions){
			this.ctx = ctx;
			this.functions = functions;
			inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			// Pages of eight, rounded up: 4 functions give 3/8+1 = 1 page and 9 give 8/8+1 = 2; an
			// empty list gives 0+1 = 1 empty page, since -1/8 truncates to 0.
			return ((this.functions.size()-1) / 8) + 1;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View) object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			//每页最多显示8个功能
			List<MoreFunction> ll = new ArrayList<MoreFunction>();
			// The upper bound is the smaller of 8*(position+1) and the list size: page 1 of 9
			// functions holds index 8 only.
			for (int i = (8*position); i < (8 * (position+1)>this.functions.size()?this.functions.size():8 * (position+1)); i++) {
				ll.add(this.functions.get(i));
			}
			View gridView = inflater.inflate(R.layout.item_view_pager_more_func, null);
			GridView gview = (GridView) gridView.findViewById(R.id.item_more_func_gridview);
			MoreGridAdapter adapter = new MoreGridAdapter(ctx,ll);
			gview.setAdapter(adapter);
			((ViewPager)container).addView(gridView);
			return gridView;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View)object);
		}
		
		/**
		 * POSITION_NONE makes the ViewPager drop and recreate every page whenever
		 * notifyDataSetChanged is called.
		 */
		@Override
		public int getItemPosition(Object object) {
		     return POSITION_NONE;
		}
		
	}
	
	class MoreGridAdapter extends BaseAdapter {
		
		private List<MoreFunction> functions;
		private LayoutInflater inflater;
		
		
		public MoreGridAdapter(Context ctx,List<MoreFunction> functions){
			this.functions = functions;
			inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return this.functions.size();
		}

		@Override
		public Object getItem(int position) {
			return this.functions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Holder pattern: a new row stores its views in a MoreHolder and a recycled row takes
			// it back from its tag; title, listener and icon are rebound every time because a
			// recycled row may have shown another function.
			MoreHolder holder = null;
			MoreFunction function = this.functions.get(position);
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_more_func, null, false);
				holder = new MoreHolder();
				holder.iconView = (ImageView) convertView.findViewById(R.id.item_icon_more);
				holder.titleView = (TextView) convertView.findViewById(R.id.item_title_more);
			}else{
				holder = (MoreHolder) convertView.getTag();
			}
			holder.titleView.setText(function.getTitle());
			convertView.setOnClickListener(function.getListener());
			holder.iconView.setImageResource(Integer.parseInt(function.getIconUrl()));
			convertView.setTag(holder);
			return convertView;
		}
		
		class MoreHolder {
			ImageView	iconView;
			TextView	titleView;
		}
		
	}
	
	/**
	 * One cell of the function panel; iconUrl holds a drawable resource id as a decimal string.
	 */
	class MoreFunction {
		private String title;
		private String iconUrl;
		private OnClickListener listener;
		
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getIconUrl() {
			return iconUrl;
		}
		public void setIconUrl(String iconUrl) {
			this.iconUrl = iconUrl;
		}
		public OnClickListener getListener() {
			return listener;
		}
		public void setListener(OnClickListener listener) {
			this.listener = listener;
		}
	}
	
	private SudyActivity activity;
	/**
	 * The function items' listeners read activity and fragment at click time, so these must be set
	 * before the panel is used.
	 */
	public void setActivity(SudyActivity activity) {
		this.activity = activity;
	}
	
	private SudyFragment fragment;
	public void setFragment(SudyFragment fragment) {
		this.fragment = fragment;
	}
	
	private boolean isGroup = false;
	private String boxId;
	
	/**
	 * Turns on group mode, which enables the @ handling in the text watcher and the group-only
	 * function item, and stores boxId; initData is rerun so that item is added.
	 */
	public void setIsGroup(String boxId) {
		this.isGroup = true;
		this.boxId = boxId;
		initData();
		requestLayout();
	}
	
	/**
	 * 在输入框中@群成员
	 */
	public void atOther(ArrayList<ClusterMember> clusterMembers){
		// For each member, inserts "@name" followed by an <at uid uxid name/> tag at the cursor.
		// The first member replaces the character just before the cursor, the typed "@", so one
		// must precede it; later members are inserted. Example: cursor 5, name "Li" (3 chars with
		// "@") and a 30-char tag put the cursor at 5+3+30-1 = 37.
		if (clusterMembers == null) {
			return;
		}
		boolean isFirst = true;
		for (ClusterMember clusterMember : clusterMembers) {
			int selectIndex = dialogContent.getSelectionStart();
			String insertString = "@"+clusterMember.getUserName();
			String parseTag = "<at uid=\""+clusterMember.getUserId()+"\""+" uxid=\""+clusterMember.getUxId()+"\""+" name=\""+clusterMember.getUserName()+"\"/>";
			//第一个成员替换掉已输入的@
			if (isFirst) {
				dialogContent.getText().replace(selectIndex-1, selectIndex, insertString+parseTag);
			}else {
				dialogContent.getText().insert(selectIndex, insertString+parseTag);
			}
			// The whole text is re-parsed after each insert, so the cursor is placed again from
			// the saved index.
			dialogContent.setText(parser.replace(dialogContent.getText().toString(), isGroup));
			if (isFirst) {
				dialogContent.setSelection(selectIndex+insertString.length()+parseTag.length()-1);
			}else {
				dialogContent.setSelection(selectIndex+insertString.length()+parseTag.length());
			}
			isFirst = false;
		}
	}
	
	/**
	 * 获得内容
	 */
	public String getContent() {
		return dialogContent.getText().toString();
	}
	
	/**
	 * 设置内容
	 */
	public void setContent(String string) {
		// Null or empty input is ignored and the current text stays; otherwise the text replaces
		// the field and the cursor moves to its end.
		if ( TextUtils.isEmpty(string)) {
			return;
		}
		
		dialogContent.setText(string);
		dialogContent.setSelection(string.length());
		
	}
	

}
