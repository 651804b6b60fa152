package com.brisavan.screendraw.supportclasses;

import android.graphics.Point;
import android.view.View;

/**
 * The shadow of a dragged text, held at the point where the finger took it.
 */
public class EventDragShadowBuilder extends View.DragShadowBuilder {

    private final int touchX;
    private final int touchY;

    public EventDragShadowBuilder(View view, int touchX, int touchY) {
        super(view);
        this.touchX = touchX;
        this.touchY = touchY;
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
        outShadowTouchPoint.set(touchX, touchY);
    }
}
