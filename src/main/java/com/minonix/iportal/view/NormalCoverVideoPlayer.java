/*
 * Subclasses StandardGSYVideoPlayer without changing its behaviour. The (Context) constructor lets
 * code create the player directly, and the (Context, AttributeSet) constructor lets a layout
 * inflate it.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * The video player of a video row in a news column. Fullscreen makes a new one through the
 * (Context) constructor.
 */
public class NormalCoverVideoPlayer extends StandardGSYVideoPlayer {

    public NormalCoverVideoPlayer(Context context) {
        super(context);
    }

    public NormalCoverVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
