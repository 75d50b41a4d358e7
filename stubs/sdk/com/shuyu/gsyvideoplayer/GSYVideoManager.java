/*
 * Stand-in for GSYVideoPlayer's GSYVideoManager: the one-player-at-a-time manager. It knows the
 * player that plays now (starting another stops it) and the mute setting, which it applies to
 * that player's MediaPlayer.
 */
package com.shuyu.gsyvideoplayer;

import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

public class GSYVideoManager {
    private static final GSYVideoManager INSTANCE = new GSYVideoManager();

    private boolean mNeedMute;
    private GSYBaseVideoPlayer mCurrent;
    private GSYBaseVideoPlayer mLastListener;

    public static GSYVideoManager instance() {
        return INSTANCE;
    }

    public void setNeedMute(boolean needMute) {
        mNeedMute = needMute;
        if (mCurrent != null) {
            mCurrent.applyMute(needMute);
        }
    }

    public boolean isNeedMute() {
        return mNeedMute;
    }

    /** The player to go back to when a fullscreen player ends. */
    public void setLastListener(GSYBaseVideoPlayer lastListener) {
        mLastListener = lastListener;
    }

    /** A player starts: the one playing before it stops, unless it is handing over to it. */
    public void setCurrent(GSYBaseVideoPlayer player, boolean handOver) {
        if (mCurrent != null && mCurrent != player && !handOver) {
            mCurrent.release();
        }
        mCurrent = player;
    }

    public void clearCurrent(GSYBaseVideoPlayer player) {
        if (mCurrent == player) {
            mCurrent = null;
        }
        if (mLastListener == player) {
            mLastListener = null;
        }
    }
}
