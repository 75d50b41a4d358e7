/*
 * Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer: the standard player with title bar,
 * fullscreen and start buttons (all in GSYBaseVideoPlayer here). A subclass that is to go
 * fullscreen needs a public (Context) constructor.
 */
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.util.AttributeSet;

import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

public class StandardGSYVideoPlayer extends GSYBaseVideoPlayer {

    public StandardGSYVideoPlayer(Context context) {
        super(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
