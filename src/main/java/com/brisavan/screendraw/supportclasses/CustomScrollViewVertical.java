package com.brisavan.screendraw.supportclasses;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The vertical toolbox's scroll view. Scrolling is switched off while the toolbox is dragged.
 */
public class CustomScrollViewVertical extends ScrollView {

    private boolean isScrollingEnabled = true;

    public CustomScrollViewVertical(Context context, AttributeSet attrs) {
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
