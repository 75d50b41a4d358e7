/*
 * Shows the app's pull-to-refresh header as one centred line of text. The refresh layout sets that
 * text from outside: it calls onStateChanged as a pull moves through its states, then onFinish
 * when the refresh ends. The text view is the only state the two calls share.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.minonix.iportal.R;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.internal.InternalAbstract;

/**
 * The app's pull-to-refresh header: a line of text that follows the pull.
 */
public class XRefresHeaderhView extends InternalAbstract implements RefreshHeader {
    private final TextView stateText;

    public XRefresHeaderhView(Context context) {
        super(context);
        stateText = new TextView(context);
        stateText.setGravity(Gravity.CENTER);
        stateText.setTextColor(context.getResources().getColor(R.color.news_gray));
        stateText.setText("下拉刷新");
        // The text row spans the full width and is 60dp tall, converted to pixels for this screen.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, UICommonUtil.dp2px(context, 60));
        addView(stateText, params);
    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
        // States not listed here leave the text as it was set last, so the wording from onFinish
        // stays up while the header closes.
        switch (newState) {
            case PullDownToRefresh:
                stateText.setText("下拉刷新");
                break;
            case ReleaseToRefresh:
                stateText.setText("释放立即刷新");
                break;
            case Refreshing:
                stateText.setText("正在刷新...");
                break;
            default:
                break;
        }
    }

    @Override
    public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
        stateText.setText(success ? "刷新完成" : "刷新失败");
        // The returned 300 is how many milliseconds the layout keeps the finish text showing
        // before it closes the header.
        return 300;
    }
}
