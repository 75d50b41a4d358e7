/*
 * Draws a scrollable row of text tabs for a ViewPager and keeps the two in step. setViewPager
 * registers a page listener and calls notifyDataSetChanged, which builds one TextView per adapter
 * page. Every change of currentTab ends in updateTabs: a tap, a swipe, setCurrentTab, setTextsize
 * or a skin change. updateTabs recolours the titles, scrolls the current tab toward the centre and
 * invalidates, so onDraw paints the underline beneath it. Colours come from the skin library and
 * are read again in applySkin, so a skin switch repaints both the titles and the underline.
 */
package com.minonix.iportal.util.comTabView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.minonix.iportal.R;

import skin.support.content.res.SkinCompatResources;
import skin.support.widget.SkinCompatSupportable;

/**
 * A horizontally scrolling strip of tabs bound to a ViewPager: one tab per page, titled with the
 * adapter's page titles, the current one in the skin's main colour (primaryColor) and underlined.
 * Tapping a tab shows its page and tells the OnTabSelectListener (onTabReselect for the current
 * tab); swiping the pager moves the current tab. notifyDataSetChanged() rebuilds the tabs from
 * the adapter.
 */
public class SkinSlidingTabLayout extends HorizontalScrollView implements SkinCompatSupportable {

    /**
     * Holds only TextView tabs, in page order; updateTabs and onDraw both index it by currentTab.
     */
    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private OnTabSelectListener listener;
    /**
     * notifyDataSetChanged clamps this into the tab count, while setCurrentTab and the page
     * listener store the position they are given.
     */
    private int currentTab;
    private float textSizeSp = 14f;
    private int selectedColor;
    private int normalColor;
    private final int indicatorHeight;
    private final int tabPadding;

    /**
     * Swipes reach the strip only through the settled page, so the underline jumps to the new tab
     * rather than following the drag.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            currentTab = position;
            updateTabs();
        }
    };

    public SkinSlidingTabLayout(Context context) {
        this(context, null);
    }

    public SkinSlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Filling the viewport stretches the container to the strip's width when the tabs are
        // narrower, so the weight-1 tabs share the spare space.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // A ViewGroup skips onDraw by default, and the underline is painted there.
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        float density = getResources().getDisplayMetrics().density;
        // 2dp and 12dp converted to pixels; at density 3 that is 6px and 36px.
        indicatorHeight = Math.round(2 * density);
        tabPadding = Math.round(12 * density);
        readColors();
    }

    private void readColors() {
        selectedColor = SkinCompatResources.getColor(getContext(), R.color.primaryColor);
        normalColor = SkinCompatResources.getColor(getContext(), R.color.new_text);
        indicatorPaint.setColor(selectedColor);
    }

    /**
     * Removing the listener from the previous pager keeps it from still moving the tabs; the new
     * pager should already have its adapter, or no tabs are built.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        pager.addOnPageChangeListener(pageListener);
        currentTab = pager.getCurrentItem();
        notifyDataSetChanged();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    /** Text size of the tab titles, in sp. */
    public void setTextsize(float sp) {
        textSizeSp = sp;
        updateTabs();
    }

    /** Makes a tab the current one and shows its page. */
    public void setCurrentTab(int position) {
        currentTab = position;
        if (viewPager != null && viewPager.getCurrentItem() != position) {
            viewPager.setCurrentItem(position);
        }
        updateTabs();
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /** Rebuilds the tabs from the pager's adapter (count and titles). */
    public void notifyDataSetChanged() {
        // Every tab is rebuilt, so anything set on a tab view from outside is lost.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            TextView tab = new TextView(getContext());
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            // A final copy of i lets each click handler report its own position.
            final int position = i;
            tab.setOnClickListener(v -> onTabClick(position));
            // Weight 1 with wrap width: on a wide strip the spare width is shared among the tabs,
            // while on a narrow one they keep their text width and the strip scrolls.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        // Keeps currentTab inside the new list; with 3 tabs and currentTab 5 it becomes 2, and
        // with no tabs it becomes 0.
        if (currentTab >= count) {
            currentTab = Math.max(0, count - 1);
        }
        updateTabs();
    }

    private void onTabClick(int position) {
        // Tapping the current tab only reports onTabReselect and changes nothing else.
        if (position == currentTab) {
            if (listener != null) {
                listener.onTabReselect(position);
            }
            return;
        }
        currentTab = position;
        // Setting the pager item also fires pageListener, which stores the same position and
        // refreshes again; the listener hears onTabSelect after both.
        if (viewPager != null) {
            viewPager.setCurrentItem(position);
        }
        updateTabs();
        if (listener != null) {
            listener.onTabSelect(position);
        }
    }

    private void updateTabs() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            // Size and colour are reapplied to every tab, which is how setTextsize and applySkin
            // reach tabs built earlier.
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
            tab.setTextColor(i == currentTab ? selectedColor : normalColor);
        }
        View current = tabsContainer.getChildAt(currentTab);
        if (current != null) {
            // Posted so the tab's left and width come from a finished layout; the target centres
            // the tab, so a 100px tab at left 500 in a 400px strip scrolls to 500 - 150 = 350, and
            // negative targets become 0.
            post(() -> smoothScrollTo(Math.max(0, current.getLeft() - (getWidth() - current.getWidth()) / 2), 0));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View current = tabsContainer.getChildAt(currentTab);
        if (current != null) {
            // The underline sits on the bottom padding edge, indicatorHeight tall, and is inset by
            // tabPadding on each side so it spans only the title area of the current tab.
            int bottom = getHeight() - getPaddingBottom();
            canvas.drawRect(current.getLeft() + tabPadding, bottom - indicatorHeight,
                    current.getRight() - tabPadding, bottom, indicatorPaint);
        }
    }

    @Override
    public void applySkin() {
        readColors();
        updateTabs();
    }
}
