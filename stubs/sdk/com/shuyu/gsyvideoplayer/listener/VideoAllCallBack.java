/*
 * Stand-in for GSYVideoPlayer's VideoAllCallBack: playback events of a player. objects[0] is the
 * video title and objects[1] the player that plays (the fullscreen one when in fullscreen).
 */
package com.shuyu.gsyvideoplayer.listener;

public interface VideoAllCallBack {
    void onPrepared(String url, Object... objects);

    void onAutoComplete(String url, Object... objects);

    void onEnterFullscreen(String url, Object... objects);

    void onQuitFullscreen(String url, Object... objects);
}
