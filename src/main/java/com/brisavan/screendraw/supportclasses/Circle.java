package com.brisavan.screendraw.supportclasses;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Preview of the stroke: a dot as wide as Memory's stroke width, in Memory's stroke color, so the
 * width and opacity bars show at once.
 */
public class Circle extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorAndInvalidate(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.parseColor(Memory.STROKE_COLOR));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Memory.STROKE_WIDTH / 2f, paint);
    }
}
