/*
 * Builds the chat input bar for a conversation screen: a text field, an emoji panel, a "more
 * functions" panel and a hold-to-talk voice button, with one of them active at a time. Click,
 * focus and touch handlers flip the shared flags isEmotion, isVoice, isMore and isClicking and
 * show or hide the two ViewPagers and their indicators. Sending and recording are handed to
 * SendListerner and VoiceListener, which the host must register. In group mode, typed "@" signs
 * and at-tags are kept in step with the text. setActivity, and setFragment if used, must be called
 * before the panels are used.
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
import com.minonix.iportal.util.SoftInputUtil;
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
public class DialogClusterContentView extends LinearLayout  {

	private ImageView imEmotion;
	private EditText dialogContent;
	TextView dialogVoice;
	private ImageView voiceSend;
	private ImageView moreView;
	public ViewPager mPager;
	private MyPageAdapter mAdapter;
	private List<View> viewPages;
	private LayoutInflater mInflater;
	private CirclePageIndicator cpIndicator;
	List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private SendListerner sendListener;
	private MoreListerner moreListener;
	private SmileyParser parser;

	private ViewPager moreViewPager;
	private CirclePageIndicator moreIndicator;

	/**
	 * Mode flags for the emoji panel, voice button and more panel; each click handler turns the
	 * other flags off, so at most one of them is normally true.
	 */
	private boolean isEmotion = false;
	private boolean isVoice = false;
	private boolean isMore = false;

	
	
	/**
	 * Whether releasing the voice button should send; it is cleared when the finger slides far
	 * enough up during a recording.
	 */
	boolean needSend = true;

	/**
	 * Touch position at ACTION_DOWN, compared on every ACTION_MOVE to detect the upward cancel
	 * gesture.
	 */
	float oldX = 0, oldY = 0;
	float newX = 0, newY = 0;

	private SudyFragment fragment;
	private SudyActivity activity;
	private Context context;
	
	VoiceListener voiceListener;
	
	/**
	 * Set while a panel is waiting to appear after a 200 ms delay, so repeated taps on the emoji
	 * or more icons are ignored until the delayed runnable has run.
	 */
	private boolean isClicking = false;
	
	private String boxId;
	private boolean isGroup = false;


	public DialogClusterContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with attachToRoot true, so the layout's views become children of this
		// LinearLayout and the findViewById calls below can find them.
		final View container = mInflater.inflate(R.layout.dialog_cluster_content_view, this, true);
		// initData must run before initView, because initView hands functionData to the more-panel
		// adapter.
		initData();
		initView();
		
		imEmotion = (ImageView) container.findViewById(R.id.dialog_emotion_icon);
		dialogContent = (EditText) container.findViewById(R.id.dialog_content);
		dialogVoice = (TextView) container.findViewById(R.id.dialog_voice_btn);
		voiceSend = (ImageView) container.findViewById(R.id.dialog_voice_send);
		moreView = (ImageView) container.findViewById(R.id.dialog_more_icon);
		// Tapping the text field while the emoji or more panel is open brings back the keyboard,
		// closes that panel and resets its icon and flag.
		dialogContent.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mPager.getVisibility() == View.VISIBLE) {
					SoftInputUtil.openSoftInput(dialogContent);
					imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
					mPager.setVisibility(View.GONE);
					cpIndicator.setVisibility(View.GONE);
					isEmotion = false;
				}
				if (moreViewPager.getVisibility() == View.VISIBLE) {
					SoftInputUtil.openSoftInput(dialogContent);
					moreView.setImageResource(R.drawable.more_icon_dialog_msg);
					moreViewPager.setVisibility(View.GONE);
					moreIndicator.setVisibility(View.GONE);
					isMore = false;
				}
			}
		});
		// Same closing logic as the click handler, run when the field gains focus, for example
		// after requestFocus in the other handlers.
		dialogContent.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (mPager.getVisibility() == View.VISIBLE) {
						SoftInputUtil.openSoftInput(dialogContent);
						imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
						mPager.setVisibility(View.GONE);
						cpIndicator.setVisibility(View.GONE);
						isEmotion = false;
					}
					if (moreViewPager.getVisibility() == View.VISIBLE) {
						SoftInputUtil.openSoftInput(dialogContent);
						moreView.setImageResource(R.drawable.more_icon_dialog_msg);
						moreViewPager.setVisibility(View.GONE);
						moreIndicator.setVisibility(View.GONE);
						isMore = false;
					}
				}
			}
		});
		imEmotion.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Ignored while a panel is still opening or while DialogPersonActivity reports a
				// recording in progress.
				if(isClicking){
					return;
				}
				if(DialogPersonActivity.isRecording){
					return;
				}
				isClicking = true;

				if (!isEmotion) {
					// Opening emojis from voice mode first puts the text field back and gives it
					// focus.
					if (isVoice) {
						dialogVoice.setVisibility(View.GONE);
						dialogContent.setVisibility(View.VISIBLE);
						voiceSend.setImageResource(R.drawable.audio_icon_dialog_msg);
						dialogContent.requestFocus();
						isVoice = false;
					}
					SoftInputUtil.hideSoftInput(imEmotion);
					// The keyboard is asked to hide first and the emoji panel is shown 200 ms
					// later by showEmotionRunnable, which also clears isClicking.
					new Handler().postDelayed(showEmotionRunnable, 200);
					
				} else {
					// Closing branch: focus and keyboard return to the text field; isClicking is
					// cleared here, since no runnable is posted.
					dialogContent.requestFocus();
					SoftInputUtil.openSoftInput(dialogContent);
					imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
					mPager.setVisibility(View.GONE);
					cpIndicator.setVisibility(View.GONE);
					isClicking = false;
				}
				moreView.setImageResource(R.drawable.more_icon_dialog_msg);
				isMore = false;
				// Flipped after both branches, so the flag reflects the state just requested even
				// though the panel itself appears later.
				isEmotion = !isEmotion;
			}
		});

		dialogContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// An empty field makes the right button a voice toggle, or a send button when
				// Urls.NanWaiTeacher is 1; any text makes it a send button.
				if (dialogContent.getText() == null
						|| dialogContent.getText().toString().equals("")) {
					if(Urls.NanWaiTeacher == 1){
						voiceSend.setImageResource(R.drawable.send_comment_detail);
						voiceSend.setOnClickListener(_sendListener);
					}else{
						voiceSend.setImageResource(R.drawable.audio_icon_dialog_msg);
						voiceSend.setOnClickListener(_voiceListener);
					}
				} else {
					voiceSend.setImageResource(R.drawable.send_comment_detail);
					voiceSend.setOnClickListener(_sendListener);
				}
				if(!isGroup){
					return;
				}
				// In group mode, a single "@" typed as a new character hides the keyboard.
				if (before == 0 && count == 1) {
					if (s.subSequence(start, start + 1).toString().equals("@")) {
						SoftInputUtil.hideSoftInput(imEmotion);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if(!isGroup){
					return;
				}
				// In group mode, if the characters about to be replaced form a whole "<at ...>"
				// tag, the visible "@name" before it is removed too. For "hi @Ann<at .../>",
				// deleting the tag cuts from the last "@" before it, leaving "hi " with the cursor
				// at 3.
				CharSequence them = s.subSequence(start, start + count);
				String sstr = them.toString();
				if (sstr.startsWith("<at") && sstr.endsWith(">")) {
					CharSequence before = s.subSequence(0, start);
					int lastIndex = before.toString().lastIndexOf("@");
					if (lastIndex != -1) {
						String text1 = s.subSequence(0, lastIndex).toString();
						String text2 = s.subSequence(start + count, s.length())
								.toString();
						// The rebuilt text goes through parser.replace before being set back, and
						// the cursor goes to where the "@" was.
						dialogContent.setText(parser.replace(text1 + text2, isGroup));
						dialogContent.setSelection(lastIndex);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		moreView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Same guards as the emoji icon: no action while a panel is opening or a recording
				// is running.
				if(isClicking){
					return;
				}
				if(DialogPersonActivity.isRecording){
					return;
				}
				isClicking = true;

				if (!isMore) {
					SoftInputUtil.hideSoftInput(imEmotion);
					// The more panel opens 200 ms after the keyboard is asked to hide, via
					// showMoreRunnable.
					new Handler().postDelayed(showMoreRunnable, 200);
				} else {
					dialogContent.requestFocus();
					SoftInputUtil.openSoftInput(dialogContent);
					moreView.setImageResource(R.drawable.more_icon_dialog_msg);
					moreViewPager.setVisibility(View.GONE);
					moreIndicator.setVisibility(View.GONE);
					isClicking = false;
				}
				// Whatever the branch, voice mode and the emoji panel are switched off and the
				// text field is shown again.
				dialogVoice.setVisibility(View.GONE);
				dialogContent.setVisibility(View.VISIBLE);
				voiceSend.setImageResource(R.drawable.audio_icon_dialog_msg);
				
				imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
				isEmotion = false;
				isVoice = false;
				isMore = !isMore;
			}
		});
		// Hold-to-talk: press starts a recording with a one-minute limit, sliding up more than 150
		// pixels arms cancellation, and release ends it. The timer and cancelled flag belong to
		// this listener.
		dialogVoice.setOnTouchListener(new OnTouchListener() {

			Timer timer;
			boolean cancelled;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();

				// voiceListener must be set before the first press, as it is called with no null
				// check.
				if (action == MotionEvent.ACTION_DOWN) {
					cancelled = false;
					needSend = true;
					oldX = event.getX();
					oldY = event.getY();
					voiceListener.setDown(v, event);
					dialogVoice.setText("松开发送");
					
					// Stop the recording automatically after one minute
					timer = new Timer();
					// The TimerTask runs on the Timer's own thread, so its UI work is passed to
					// AsyncUtil.runOnMainThread; it ends the recording with the current needSend
					// and marks it cancelled so a later ACTION_UP is ignored.
					timer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							AsyncUtil.runOnMainThread(() -> {
								if(cancelled){
									return;
								}
								voiceListener.setUp(null, null, needSend);
								dialogVoice.setText("按住说话");
								
								cancelled = true;
							});
							
						}
					}, 60 * 1000);
					
				} else if (action == MotionEvent.ACTION_UP) {
					// Only a release that comes before the one-minute limit stops the timer and
					// reports the end of the recording.
					if (!cancelled) {
						timer.cancel();
						voiceListener.setUp(v, event, needSend);
						dialogVoice.setText("按住说话");
					}
				} else if (action == MotionEvent.ACTION_MOVE) {
					if(cancelled){
						return true;
					}
					newX = event.getX();
					newY = event.getY();
					// Y grows downward, so oldY - newY > 150 means the finger moved more than 150
					// pixels up: pressed at y=400 and now at y=220 gives 180, so needSend becomes
					// false.
					if (oldY - newY > 150){
						dialogVoice.setText("松开手指，取消发送");
						needSend = false;
					}else{
						dialogVoice.setText("松开发送");
						needSend = true;
					}
					voiceListener.setMove(v, event, needSend);
				}
				// Every event is consumed, so the button keeps receiving MOVE and UP events for
				// the whole gesture.
				return true;
			}
		});
		parser = new SmileyParser(context);
		
		// When Urls.NanWaiTeacher is 1 the more icon is hidden and the right button always sends;
		// otherwise it starts as the voice toggle.
		if(Urls.NanWaiTeacher == 1){
			moreView.setVisibility(View.GONE);
			voiceSend.setImageResource(R.drawable.send_comment_detail);
			voiceSend.setOnClickListener(_sendListener);
		}else{
			voiceSend.setOnClickListener(_voiceListener);
		}
		
	}
	
	/**
	 * Delegates to the two-argument constructor with null attributes.
	 */
	public DialogClusterContentView(Context context) {
		this(context, null);
		this.context = context;
	}
	

	/**
	 * Collapses both panels and resets their icons and flags; it does not close the keyboard
	 * itself.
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
	 * Opens the keyboard and closes the emoji panel; isMore is reset but the more pager's
	 * visibility is left as it is.
	 */
	public void openInputSoft(){
		SoftInputUtil.openSoftInput(dialogContent);
		imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
		mPager.setVisibility(View.GONE);
		cpIndicator.setVisibility(View.GONE);
		isEmotion = false;
		isMore = false;
	}

	/**
	 * Posted 200 ms after a tap on the emoji icon; replaces the more panel with the emoji panel
	 * and releases the isClicking guard.
	 */
	Runnable showEmotionRunnable = new Runnable() {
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
	 * Counterpart of showEmotionRunnable for the more panel.
	 */
	Runnable showMoreRunnable = new Runnable() {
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
	 * Rebuilds both data lists from scratch, so calling it again from setIsGroup leaves no
	 * duplicates.
	 */
	private void initData() {
		items.clear();
		functionData.clear();

		// Loads drawables named smiley_0 to smiley_99 from the SeuUtil.SUDY_TAG package; item i is
		// shown at page i / 20, cell i % 20 of the emoji pager.
		for (int i = 0; i < 100; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			int icId = getResources().getIdentifier("smiley_" + i, "drawable",
					SeuUtil.SUDY_TAG);
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), icId);
			item.put("icon", bmp);
			item.put("textItem", String.valueOf(i));
			items.add(item);
		}

		MoreFunction picture = new MoreFunction();
		picture.setTitle("照片");
		picture.setListener((v) -> {
			if(DialogPersonActivity.isRecording){
				return;
			}
			// The photo entry is the only one that refuses to act during a recording.
			if (fragment != null)
				ImageSelectionUtil.create(fragment, null, 9, 1000);
			else
				ImageSelectionUtil.create(activity, null, 9, 1000);
		});
		// The icon is kept as a numeric string that MoreGridAdapter parses with Integer.parseInt
		// and passes to setImageResource.
		picture.setIconUrl("2131230943");
		functionData.add(picture);
		
		MoreFunction file = new MoreFunction();
		file.setTitle("文件");
		file.setListener((v) -> {
			// Uses activity even when a fragment is set, so setActivity must have been called.
			if (fragment != null)
				MsgFileSelectActivity.startActivity(activity, 1, fragment);
			else
				MsgFileSelectActivity.startActivity(activity, 1, null);
		});
		file.setIconUrl("2131230940");
		functionData.add(file);
		
		MoreFunction place = new MoreFunction();
		place.setTitle("位置");
		place.setListener((v) -> {
			if (fragment != null) {
				// Request codes 5019 for the map and 5020 for links come back to whichever of
				// fragment or activity started the request.
				Intent intent = new Intent(activity, DialogMapActivity.class);
				fragment.startActivityForResult(intent, 5019);
			} else {
				Intent intent = new Intent(activity, DialogMapActivity.class);
				activity.startActivityForResult(intent, 5019);
			}
		});
		place.setIconUrl("2131230944");
		functionData.add(place);
		
		MoreFunction link = new MoreFunction();
		link.setTitle("链接");
		link.setListener((v) -> {
			if (fragment != null) {
				Intent intent = new Intent(activity, DialogLinkActivity.class);
				fragment.startActivityForResult(intent, 5020);
			} else {
				Intent intent = new Intent(activity, DialogLinkActivity.class);
				activity.startActivityForResult(intent, 5020);
			}
		});
		link.setIconUrl("2131230941");
		functionData.add(link);
		
		// The video entry is added only when the persisted system string videoIsOpen is exactly
		// "1".
		String videoIsOpen = PreferenceUtil.getInstance(context).queryPersistSysString("videoIsOpen");
		if(videoIsOpen != null && videoIsOpen.equals("1")){
			MoreFunction video = new MoreFunction();
			video.setTitle("视频");
			video.setListener((v) -> {
				
			});
			video.setIconUrl("2131230941");
			functionData.add(video);
		}
		
		if(!isGroup){
			return;
		}
		
	}

	private void initView() {
		viewPages = new ArrayList<View>();
		mInflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Five views are created, which only sets the pager's page count to five; MyPageAdapter
		// builds each page's content itself.
		for (int i = 0; i < 5; i++) {
			View gallery = mInflater.inflate(R.layout.item_view_pager_app, null);
			viewPages.add(gallery);
		}
		mAdapter = new MyPageAdapter(viewPages);
		mPager = (ViewPager) findViewById(R.id.dialog_imageview_pager_apps);
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(0);
		cpIndicator = (CirclePageIndicator) findViewById(R.id.dialog_imageview_indicator_apps);
		cpIndicator.setViewPager(mPager);
		
		moreViewPager = (ViewPager) findViewById(R.id.dialog_view_pager_more);
		// The adapter holds functionData itself, so later refills by initData change the same list
		// it reads.
		moreViewPager.setAdapter(new MorePageAdapter(getContext(), functionData));
		
		moreIndicator = (CirclePageIndicator) findViewById(R.id.dialog_indicator_more);
		moreIndicator.setViewPager(moreViewPager);
	}

	public void setSendListerner(SendListerner listerner) {
		this.sendListener = listerner;
	}

	public void setMoreListerner(MoreListerner listerner) {
		this.moreListener = listerner;
	}
	
	public void setVoiceListener(VoiceListener listerner){
		this.voiceListener = listerner;
	}

	public EditText getEditText() {
		return dialogContent;
	}
	/**
	 * Requires setSendListerner to have been called; text whose trimmed length exceeds 500 is
	 * refused with a toast, otherwise the untrimmed text is sent and the field is cleared.
	 */
	View.OnClickListener _sendListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(dialogContent.getText().toString().trim().length() > 500){
				ToastUtil.show("输入的长度超过最大长度");
				return;
			}
			sendListener.sendClick(dialogContent.getText().toString());
			dialogContent.setText("");
		}
	};
	
	/**
	 * Toggles between typing and the hold-to-talk button; it always closes the more panel and
	 * clears isEmotion and isMore.
	 */
	OnClickListener _voiceListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(DialogPersonActivity.isRecording){
				return;
			}
			// Leaving voice mode restores the text field with focus and keyboard; entering it
			// closes the emoji panel and the keyboard.
			if (isVoice) {
				dialogVoice.setVisibility(View.GONE);
				dialogContent.setVisibility(View.VISIBLE);
				voiceSend.setImageResource(R.drawable.audio_icon_dialog_msg);
				dialogContent.requestFocus();
				SoftInputUtil.openSoftInput(dialogContent);
			} else {
				if (isEmotion) {
					imEmotion.setImageResource(R.drawable.emotion_icon_dialog_msg);
					mPager.setVisibility(View.GONE);
					cpIndicator.setVisibility(View.GONE);
				}
				SoftInputUtil.hideSoftInput(imEmotion);
				dialogVoice.setVisibility(View.VISIBLE);
				dialogContent.setVisibility(View.GONE);
				voiceSend.setImageResource(R.drawable.text_icon_dialog_msg);
			}
			moreViewPager.setVisibility(View.GONE);
			moreIndicator.setVisibility(View.GONE);
			moreView.setImageResource(R.drawable.more_icon_dialog_msg);
			isEmotion = false;
			isMore = false;
			isVoice = !isVoice;

		}
	};
	
	public void setActivity(SudyActivity activity) {
		this.activity = activity;
	}
	public void setFragment(SudyFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * One entry of the more panel: a title, an icon held as a numeric string and the click action
	 * for its grid cell.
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
	
	/**
	 * Pages the more functions eight at a time, each page a grid built when the page is created.
	 */
	class MorePageAdapter extends PagerAdapter {

		private Context ctx;
		private LayoutInflater inflater;
		private List<MoreFunction> functions;

		public MorePageAdapter(Context ctx, List<MoreFunction> fuctions) {
			this.ctx = ctx;
			this.functions = fuctions;
			this.inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Ceiling of size / 8 pages: 4 entries give 3 / 8 + 1 = 1, 9 give 8 / 8 + 1 = 2, and
			// an empty list still gives one page.
			return (this.functions.size() - 1) / 8 + 1;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == (View) arg1;
		}
		
		@Override
		public Object instantiateItem(View container, int position) {
			List<MoreFunction> data = new ArrayList<MoreFunction>();
			// Takes entries position*8 to position*8+7, stopping early on the last page; page 1 of
			// 9 entries holds only entry 8.
			for (int i = position * 8; i < (position + 1) * 8; i++) {
				if (i >= functions.size()) {
					break;
				}
				data.add(functions.get(i));
			}
			View view = inflater.inflate(R.layout.item_view_pager_more_func,
					null);
			GridView gridview = (GridView) view.findViewById(R.id.item_more_func_gridview);
			MoreGridAdapter adapter = new MoreGridAdapter(ctx, data);
			gridview.setAdapter(adapter);
			((ViewPager) container).addView(view);
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the ViewPager rebuild every page on notifyDataSetChanged instead
			// of keeping old ones.
			return POSITION_NONE;
		}

	}
	
	class MoreGridAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<MoreFunction> functions;

		public MoreGridAdapter(Context ctx, List<MoreFunction> functions) {
			this.functions = functions;
			this.inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return functions.size();
		}

		@Override
		public Object getItem(int position) {
			return functions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MoreFunction function = functions.get(position);

			// The holder is stored as the view's tag so recycled cells skip the findViewById
			// lookups.
			MoreHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_more_func, null,
						false);
				holder = new MoreHolder();
				holder.iconView = (ImageView) convertView.findViewById(R.id.item_icon_more);
				holder.titleView = (TextView) convertView.findViewById(R.id.item_title_more);
			} else {
				holder = (MoreHolder) convertView.getTag();
			}

			holder.titleView.setText(function.getTitle());
			// The click action is attached to the whole cell, not just the icon.
			convertView.setOnClickListener(function.getListener());
			holder.iconView.setImageResource(Integer.parseInt(function.getIconUrl()));
			convertView.setTag(holder);
			return convertView;
		}

		class MoreHolder {
			ImageView iconView;
			TextView titleView;
		}

	}

	public interface MoreListerner {
		void moreClick();
	}

	public interface SendListerner {
		void sendClick(String content);
	}
	
	private List<MoreFunction> functionData = new ArrayList<MoreFunction>();
	
	/**
	 * Serves the emoji pages: each has twenty smileys plus a delete cell at grid position 20.
	 */
	private class MyPageAdapter extends PagerAdapter {

		private List<View> mListViews;

		public MyPageAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View container, final int position) {
			List<Map<String, Object>> datalist = new ArrayList<Map<String, Object>>();
			// Page p takes items p*20 to p*20+19; with 100 items and five pages every page is
			// full.
			for (int i = position * 20; i < position * 20 + 20 ; i++) {
				if (i < items.size())
					datalist.add(items.get(i));
			}
			Map<String,Object> deleteItem = new HashMap<String,Object>();
			int delId = getResources().getIdentifier("del_btn_nor", "drawable", SeuUtil.SUDY_TAG); 
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), delId);
			deleteItem.put("icon", bmp);
			deleteItem.put("textItem", "Delete");
			datalist.add(deleteItem);
			View view = mInflater.inflate(R.layout.item_view_pager_app, null);
			GridView appView = (GridView) view.findViewById(R.id.article_create_emotion);
			SimpleAdapter mAdapter = new SimpleAdapter(getContext(), datalist,
					R.layout.item_app_emotion, new String[] { "icon" },
					new int[] { R.id.item_app_emotion_image });
			mAdapter.setViewBinder((view1, data, textRepresentation) -> {
				if (view1 instanceof ImageView) {
					ImageView iv = (ImageView) view1;
					iv.setImageBitmap((Bitmap) data);
				}
				return true;
			});
			appView.setAdapter(mAdapter);
			appView.setOnItemClickListener((parent, view1, position1, id) -> {
				// Maps the grid cell back to the smiley index, for example page 2, cell 3 gives
				// 43, which also indexes R.array.smiles.
				int index = position * 20 + position1;
				if (position1 != 20) {
					int iCursor = dialogContent.getSelectionStart();
					String sEmotion = getResources().getStringArray(R.array.smiles)[index].toString();
					dialogContent.getText().insert(iCursor, sEmotion);
					// After inserting, the whole text is run through parser.replace and the cursor
					// moves past the inserted string.
					dialogContent.setText(parser.replace(dialogContent.getText().toString(), isGroup));
					dialogContent.setSelection(iCursor + sEmotion.length());
				} else {
					int iCursor = dialogContent.getSelectionStart();
					String totalText = dialogContent.getText().toString();
					// Delete removes one character before the cursor, or a whole smiley string if
					// the text before the cursor ends with one; nothing happens at the start of
					// the field.
					if (totalText != null && totalText.length() > 0) {
						String beforeText = totalText.substring(0, iCursor);
						if (beforeText != null && beforeText.length() > 0) {
							String afterText = totalText.substring(iCursor, totalText.length());
							int deletelen = 1;
							String[] emotions = getResources().getStringArray(R.array.smiles);
							// The last entry in R.array.smiles that matches sets the length: with
							// the cursor at 10 and a 4-character match, the cursor ends at 6.
							for (String e : emotions) {
								if (beforeText.endsWith(e)) {
									deletelen = e.length();
								}
							}
							beforeText = beforeText.substring(0, beforeText.length() - deletelen) + afterText;
							dialogContent.setText(parser.replace(beforeText, isGroup));
							dialogContent.setSelection(iCursor - deletelen);
						}
					}
				}
			});
			((ViewPager) container).addView(appView, 0);

			// The grid itself is added and returned, and isViewFromObject matches pages by
			// identity against it.
			return appView;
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
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, so pages are rebuilt from items after a restore.
			return null;
		}
	}

	/**
	 * Receives the hold-to-talk gesture; setUp gets null view and event when the one-minute timer
	 * ends the recording.
	 */
	public interface VoiceListener{
		abstract void setDown(View v, MotionEvent event);
		
		abstract void setMove(View v, MotionEvent event, boolean send);
		
		abstract void setUp(View v, MotionEvent event, boolean send);
	}
	
	public String getContent() {
		return this.dialogContent.getText().toString();
	}
	
	/**
	 * Null or empty content is ignored; otherwise the text is replaced and the cursor goes to its
	 * end.
	 */
	public void setContent(String content) {
		if (!TextUtils.isEmpty(content)) {
			dialogContent.setText(content);
			dialogContent.setSelection(content.length());
		}
	}

	/**
	 * Switches to group mode for good, which turns on the "@" handling in the text watcher, and
	 * rebuilds the function list.
	 */
	public void setIsGroup(String boxId) {
		this.isGroup = true;
		this.boxId = boxId;
		initData();
		requestLayout();
	}

	public void atOther(ArrayList<ClusterMember> persons) {
		if (persons == null) {
			return;
		}
		boolean first = true;
		for (ClusterMember res : persons) {
			int iCursor = dialogContent.getSelectionStart();
			String sEmotion = "@" + res.getUserName();
			String sEmotion2 = "<at uid=\"" + res.getUserId() + "\" uxid=\""
					+ res.getUxId() + "\" name=\"" + res.getUserName() + "\"/>";
			// The first member replaces the "@" that was just typed
			if (first) {
				// The first member replaces the character just before the cursor instead of
				// inserting, so the cursor must be past at least one character.
				dialogContent
						.getText()
						.replace(iCursor - 1, iCursor,
								sEmotion + sEmotion2);
			} else {
				dialogContent.getText().insert(iCursor, sEmotion + sEmotion2);
			}
			dialogContent.setText(parser.replace(dialogContent.getText()
					.toString(), isGroup));
			// The first cursor is one less because a character was replaced: cursor 5, a
			// 3-character "@Li" and a 40-character tag give 5 + 3 + 40 - 1 = 47.
			if (first) {
				dialogContent.setSelection(iCursor + sEmotion.length()
						+ sEmotion2.length() - 1);
			} else {
				dialogContent.setSelection(iCursor + sEmotion.length()
						+ sEmotion2.length());
			}
			first = false;
		}
	}

}
