package com.brisavan.Animation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

/**
 * A green tick that startTickAnim draws stroke by stroke inside the animated circle.
 */
public class SuccessTickView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;

    public SuccessTickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.parseColor("#FF43A047"));
    }

    public void startTickAnim() {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(800);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        Path tick = new Path();
        tick.moveTo(w * 0.28f, h * 0.52f);
        tick.lineTo(w * 0.44f, h * 0.68f);
        tick.lineTo(w * 0.74f, h * 0.36f);
        PathMeasure measure = new PathMeasure(tick, false);
        Path drawn = new Path();
        measure.getSegment(0, measure.getLength() * progress, drawn, true);
        canvas.drawPath(drawn, paint);
    }
}
