/*
 * Builds a full-screen transparent overlay holding a rounded horizontal bar of text entries, and
 * attaches it to the given root. Builder collects the items and the listener. create() then builds
 * the view, adds one TextView per item with its index as position, and positions and attaches the
 * overlay in one step, so a created menu is always already showing. The overlay consumes touches:
 * a down outside the entries and a tap on an entry both go through dismiss(), which detaches the
 * overlay once and calls the listener's dismiss().
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dark menu bar over a screen (like QQ's long-press menu): its entries side by side, shown
 * above the point x,y (screen coordinates, x the middle) in the root view given. A tap on an
 * entry tells the listener its title and position; a tap anywhere else closes it.
 */
public class QQTipView extends FrameLayout {

    /**
     * onItemClick gets the entry's title and index; dismiss is called after every close, including
     * the close that follows an item click.
     */
    public interface OnItemClickListener {
        void onItemClick(String tag, int position);

        void dismiss();
    }

    /**
     * The parent the overlay attaches to; show and dismiss both work against it.
     */
    private final ViewGroup root;
    private final LinearLayout bar;
    private OnItemClickListener listener;

    private QQTipView(Context context, ViewGroup root) {
        super(context);
        this.root = root;
        bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xEE333333);
        bg.setCornerRadius(dp(6));
        bar.setBackground(bg);
        // The bar gets FrameLayout params with WRAP_CONTENT, so show() can place it through their
        // margins.
        addView(bar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public static class Builder {
        private final Context context;
        private final ViewGroup root;
        private final int x;
        private final int y;
        private final List<QQTipItem> items = new ArrayList<>();
        private OnItemClickListener listener;

        public Builder(Context context, ViewGroup root, int x, int y) {
            this.context = context;
            this.root = root;
            this.x = x;
            this.y = y;
        }

        public Builder addItem(QQTipItem item) {
            items.add(item);
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
            return this;
        }

        /** Shows the menu and returns it. */
        public QQTipView create() {
            // Every entry must be added before show() runs, because show() measures the bar to
            // place it; click handlers read listener only when tapped.
            QQTipView view = new QQTipView(context, root);
            view.listener = listener;
            for (int i = 0; i < items.size(); i++) {
                view.addEntry(items.get(i).getTitle(), i);
            }
            view.show(x, y);
            return view;
        }
    }

    private void addEntry(final String title, final int position) {
        TextView entry = new TextView(getContext());
        entry.setText(title);
        entry.setTextColor(Color.WHITE);
        entry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        entry.setGravity(Gravity.CENTER);
        entry.setPadding(dp(14), dp(8), dp(14), dp(8));
        // The listener hears the click before the menu closes, so listener.dismiss() always
        // follows onItemClick.
        entry.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(title, position);
            }
            dismiss();
        });
        bar.addView(entry);
    }

    private void show(int x, int y) {
        int[] origin = new int[2];
        root.getLocationOnScreen(origin);
        // Measuring with unspecified size gives the bar's natural width and height before it has
        // been laid out.
        bar.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // Converts the screen point to root coordinates and centres the bar on x; the bar's bottom
        // lands 4 dp above y.
        int left = x - origin[0] - bar.getMeasuredWidth() / 2;
        int top = y - origin[1] - bar.getMeasuredHeight() - dp(4);
        // Clamps the bar inside the root horizontally and below its top; e.g. root width 1080, bar
        // width 400 and x 1000 with origin 0 give left 800, which is clamped to 680. A bar wider
        // than the root ends at left 0.
        left = Math.max(0, Math.min(left, root.getWidth() - bar.getMeasuredWidth()));
        top = Math.max(0, top);
        LayoutParams lp = (LayoutParams) bar.getLayoutParams();
        lp.leftMargin = left;
        lp.topMargin = top;
        // Full-size params make the overlay cover the root, so taps anywhere reach onTouchEvent.
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Closes the menu. */
    public void dismiss() {
        // The parent check makes dismiss idempotent: a second call does nothing and does not
        // notify the listener again.
        if (getParent() == root) {
            root.removeView(this);
            if (listener != null) {
                listener.dismiss();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // a touch outside the entries
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dismiss();
        }
        // Returning true swallows every touch, so views under the overlay get none while it shows.
        return true;
    }

    private int dp(int value) {
        // Rounds dp to pixels; e.g. density 3 gives dp(6) = 18.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
