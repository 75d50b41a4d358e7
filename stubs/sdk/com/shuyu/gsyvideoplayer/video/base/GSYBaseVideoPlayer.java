/*
 * Stand-in for GSYVideoPlayer's GSYBaseVideoPlayer: a FrameLayout that plays one address with
 * android.widget.VideoView, with a title bar (back button, title), a fullscreen button and a
 * start/pause button. Fullscreen puts a new player of the same class (public (Context)
 * constructor) over the activity's content and hands the playback position over to it.
 */
package com.shuyu.gsyvideoplayer.video.base;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * Builds its controls in code: a title bar, a fullscreen button and a start button, with no seek
 * bar or time labels. The library's class is abstract and takes a fuller set of controls from
 * layout resources, while this one can be created directly.
 */
public class GSYBaseVideoPlayer extends FrameLayout {
    private VideoView mVideoView;
    private ImageView mStartButton;
    private TextView mTitleTextView;
    private ImageView mBackButton;
    private ImageView mFullscreenButton;

    private String mUrl;
    private String mTitle;
    private String mPlayTag = "";
    private int mPlayPosition = -1;
    private VideoAllCallBack mVideoAllCallBack;
    private MediaPlayer mMediaPlayer;
    private int mSeekOnStart;

    private boolean mIfCurrentIsFullscreen;
    private GSYBaseVideoPlayer mFullPlayer;
    private GSYBaseVideoPlayer mSmallPlayer;

    public GSYBaseVideoPlayer(Context context) {
        this(context, null);
    }

    public GSYBaseVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(Color.BLACK);
        mVideoView = new VideoView(context);
        addView(mVideoView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        int pad = dp(8);
        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        mBackButton = new ImageView(context);
        mBackButton.setImageResource(android.R.drawable.ic_menu_revert);
        mBackButton.setPadding(pad, pad, pad, pad);
        top.addView(mBackButton, new LinearLayout.LayoutParams(dp(40), dp(40)));
        mTitleTextView = new TextView(context);
        mTitleTextView.setTextColor(Color.WHITE);
        mTitleTextView.setSingleLine(true);
        mTitleTextView.setPadding(pad, 0, pad, 0);
        top.addView(mTitleTextView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addView(top, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        mFullscreenButton = new ImageView(context);
        mFullscreenButton.setImageResource(android.R.drawable.ic_menu_zoom);
        mFullscreenButton.setPadding(pad, pad, pad, pad);
        addView(mFullscreenButton, new LayoutParams(dp(40), dp(40), Gravity.BOTTOM | Gravity.END));

        mStartButton = new ImageView(context);
        mStartButton.setImageResource(android.R.drawable.ic_media_play);
        mStartButton.setOnClickListener(v -> clickStart());
        addView(mStartButton, new LayoutParams(dp(48), dp(48), Gravity.CENTER));
        mVideoView.setOnClickListener(v -> clickStart());
    }

    /** Sets what to play (GSYVideoOptionBuilder.build). A new address stops the old one. */
    public void setUp(String url, String title, String playTag, int playPosition) {
        if (mUrl != null && !mUrl.equals(url)) {
            release();
        }
        mUrl = url;
        mTitle = title;
        mPlayTag = playTag;
        mPlayPosition = playPosition;
        mTitleTextView.setText(title);
    }

    public String getPlayTag() {
        return mPlayTag;
    }

    public int getPlayPosition() {
        return mPlayPosition;
    }

    public void setVideoAllCallBack(VideoAllCallBack callBack) {
        mVideoAllCallBack = callBack;
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    public ImageView getBackButton() {
        return mBackButton;
    }

    public ImageView getFullscreenButton() {
        return mFullscreenButton;
    }

    public boolean isIfCurrentIsFullscreen() {
        return mIfCurrentIsFullscreen;
    }

    /** The player that shows now: the fullscreen one while there is one, else this. */
    public GSYBaseVideoPlayer getCurrentPlayer() {
        return mFullPlayer != null ? mFullPlayer : this;
    }

    private void clickStart() {
        if (mMediaPlayer != null && mVideoView.isPlaying()) {
            mVideoView.pause();
            mStartButton.setImageResource(android.R.drawable.ic_media_play);
            mStartButton.setVisibility(VISIBLE);
        } else if (mMediaPlayer != null) {
            GSYVideoManager.instance().setCurrent(this, false);
            mVideoView.start();
            mStartButton.setVisibility(GONE);
        } else {
            startPlayLogic(false);
        }
    }

    /** Prepares and plays the address; handOver keeps the player that plays now (fullscreen). */
    public void startPlayLogic(boolean handOver) {
        if (mUrl == null) {
            return;
        }
        GSYVideoManager.instance().setCurrent(this, handOver);
        mStartButton.setVisibility(GONE);
        mVideoView.setOnPreparedListener(mp -> {
            mMediaPlayer = mp;
            applyMute(GSYVideoManager.instance().isNeedMute());
            if (mSeekOnStart > 0) {
                mVideoView.seekTo(mSeekOnStart);
                mSeekOnStart = 0;
            }
            mVideoView.start();
            if (mVideoAllCallBack != null) {
                mVideoAllCallBack.onPrepared(mUrl, mTitle, this);
            }
        });
        mVideoView.setOnCompletionListener(mp -> {
            mStartButton.setImageResource(android.R.drawable.ic_media_play);
            mStartButton.setVisibility(VISIBLE);
            if (mVideoAllCallBack != null) {
                mVideoAllCallBack.onAutoComplete(mUrl, mTitle, this);
            }
        });
        // A playback error only releases the player here and returns true, which stops VideoView
        // from showing its own error dialog. No callback is told, whereas the library's
        // VideoAllCallBack has an onPlayError event for this case.
        mVideoView.setOnErrorListener((mp, what, extra) -> {
            release();
            return true;
        });
        mVideoView.setVideoURI(Uri.parse(mUrl));
    }

    /** Called by GSYVideoManager.setNeedMute for the player that plays. */
    public void applyMute(boolean mute) {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.setVolume(mute ? 0f : 1f, mute ? 0f : 1f);
            } catch (IllegalStateException ignored) {
                // the player was released meanwhile
            }
        }
    }

    /** Stops and frees the playback (and that of its fullscreen player). */
    public void release() {
        if (mFullPlayer != null) {
            GSYBaseVideoPlayer full = mFullPlayer;
            mFullPlayer = null;
            full.release();
            removeFromParent(full);
        }
        mVideoView.stopPlayback();
        mMediaPlayer = null;
        mStartButton.setImageResource(android.R.drawable.ic_media_play);
        mStartButton.setVisibility(VISIBLE);
        GSYVideoManager.instance().clearCurrent(this);
    }

    /**
     * Shows a fullscreen player of the same class over the activity's content; it goes on from
     * where this one is. Its back and fullscreen buttons come back.
     */
    public GSYBaseVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        Activity activity = findActivity(context);
        if (activity == null || mFullPlayer != null) {
            return mFullPlayer;
        }
        GSYBaseVideoPlayer full;
        try {
            full = getClass().getConstructor(Context.class).newInstance(activity);
        } catch (Exception e) {
            full = new StandardGSYVideoPlayer(activity);
        }
        full.mIfCurrentIsFullscreen = true;
        full.mSmallPlayer = this;
        full.setUp(mUrl, mTitle, mPlayTag, mPlayPosition);
        full.setVideoAllCallBack(mVideoAllCallBack);
        final GSYBaseVideoPlayer fullPlayer = full;
        full.mBackButton.setOnClickListener(v -> fullPlayer.quitFullscreen());
        full.mFullscreenButton.setOnClickListener(v -> fullPlayer.quitFullscreen());
        full.setTranslationZ(dp(100));
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(full, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mFullPlayer = full;
        boolean wasPlaying = mMediaPlayer != null && mVideoView.isPlaying();
        if (mMediaPlayer != null) {
            full.mSeekOnStart = mVideoView.getCurrentPosition();
            mVideoView.pause();
        }
        if (wasPlaying) {
            full.startPlayLogic(true);
        }
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onEnterFullscreen(mUrl, mTitle, full);
        }
        return full;
    }

    /** On the fullscreen player: goes back to the small player, which goes on from here. */
    private void quitFullscreen() {
        GSYBaseVideoPlayer small = mSmallPlayer;
        boolean played = mMediaPlayer != null;
        boolean wasPlaying = played && mVideoView.isPlaying();
        int position = played ? mVideoView.getCurrentPosition() : 0;
        mVideoView.stopPlayback();
        mMediaPlayer = null;
        GSYVideoManager.instance().clearCurrent(this);
        removeFromParent(this);
        if (small == null) {
            return;
        }
        small.mFullPlayer = null;
        if (small.mMediaPlayer != null) {
            GSYVideoManager.instance().setCurrent(small, true);
            if (played) {
                small.mVideoView.seekTo(position);
            }
            small.applyMute(GSYVideoManager.instance().isNeedMute());
            if (wasPlaying) {
                small.mVideoView.start();
                small.mStartButton.setVisibility(GONE);
            }
        } else if (wasPlaying) {
            small.mSeekOnStart = position;
            small.startPlayLogic(true);
        }
        if (small.mVideoAllCallBack != null) {
            small.mVideoAllCallBack.onQuitFullscreen(small.mUrl, small.mTitle, small);
        }
    }

    private static void removeFromParent(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private int dp(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
