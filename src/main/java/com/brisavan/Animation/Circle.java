package com.brisavan.Animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A green ring drawn clockwise from the top up to its angle, 0 to 360 degrees.
 */
public class Circle extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float angle;

    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        paint.setColor(Color.parseColor("#FF43A047"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(4, 4, getWidth() - 4, getHeight() - 4);
        canvas.drawArc(rect, -90, angle, false, paint);
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
        invalidate();
    }
}
