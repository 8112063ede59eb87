/*
 * Draws a centered row of dots whose size depends on a radius, and follows the selected page of a
 * ViewPager by registering itself as that pager's page change listener. The view measures itself
 * from the dot count and repaints whenever a page is selected. The current dot is opaque white and
 * the others translucent white. With AddressPagerAdapter, the dot count and the selected dot come
 * from its address mapping; otherwise they are the pager's page count and position.
 */
package com.jaldetia.hourlyforecast.realtime.weather.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jaldetia.hourlyforecast.realtime.weather.adapter.AddressPagerAdapter;

/**
 * Row of dots under a ViewPager, one per page, the current one filled. Pager callbacks are
 * passed on to the listener given to setOnPageChangeListener. For the wrap-around
 * AddressPagerAdapter there is one dot per address, not per page.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private float radius;
    private int currentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts at 3 dp, so on a display density of 2.0 the radius is 6 px.
        radius = 3 * getResources().getDisplayMetrics().density;
        selectedPaint.setColor(Color.WHITE);
        // In ARGB, an alpha of 0x66 makes these dots white at about 40% opacity.
        pagePaint.setColor(0x66FFFFFF);
    }

    public void setViewPager(ViewPager pager) {
        // Detaches from the previous pager so that its page changes no longer reach this view.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        // The pager must not be null, because a listener is added to it here.
        viewPager.addOnPageChangeListener(this);
        // Copies the pager's current position so the first draw is right before any page change
        // arrives.
        currentPage = pager.getCurrentItem();
        // A new adapter may have a different dot count, so the width has to be measured again.
        requestLayout();
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Only one listener is forwarded to; a new one replaces the old, and null stops
        // forwarding.
        this.listener = listener;
    }

    private int getDotCount() {
        // With no pager or no adapter there are zero dots. onMeasure then sizes the view to its
        // padding alone, and onDraw returns early.
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter instanceof AddressPagerAdapter) {
            // The wrap-around adapter reports more pages than addresses, so its address count is
            // used.
            return ((AddressPagerAdapter) adapter).getAddressCount();
        }
        return adapter.getCount();
    }

    private int getDotIndex(int page) {
        // Only called from onDraw after getDotCount returned a nonzero count, so viewPager and its
        // adapter are set here.
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter instanceof AddressPagerAdapter) {
            return ((AddressPagerAdapter) adapter).getAddressIndex(page);
        }
        return page;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: 4 dots of radius 6 px and no padding give a width of 4*12 + 3*6 = 66 px and a
        // height of 12 px.
        int count = getDotCount();
        // Dots are 2 radii wide with one radius of space between them.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * radius);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius);
        // resolveSize respects EXACTLY and AT_MOST specs, so the parent can force or cap these
        // sizes.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getDotCount();
        if (count == 0) {
            return;
        }
        // Centre-to-centre spacing is one diameter plus a one-radius gap.
        float step = 3 * radius;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Centres the row. With 100 px of content width, radius 6 and 4 dots, the step is 18 and
        // the first centre is (100 - 54) / 2 = 23 px past the left padding.
        float x = getPaddingLeft() + (contentWidth - (count - 1) * step) / 2;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // A selected index outside 0 to count - 1 leaves every dot unfilled.
        int selected = getDotIndex(currentPage);
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + i * step, y, radius, i == selected ? selectedPaint : pagePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Scroll progress is only forwarded; the dots change when a page is selected, not during a
        // drag.
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Stores the raw pager position; it is turned into a dot index at draw time.
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
