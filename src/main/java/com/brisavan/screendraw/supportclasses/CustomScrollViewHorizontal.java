package com.brisavan.screendraw.supportclasses;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * The horizontal toolbox's scroll view. Scrolling is switched off while the toolbox is dragged.
 */
public class CustomScrollViewHorizontal extends HorizontalScrollView {

    private boolean isScrollingEnabled = true;

    public CustomScrollViewHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingEnabled(boolean enabled) {
        isScrollingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isScrollingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isScrollingEnabled && super.onTouchEvent(event);
    }
}
