package com.brisavan.Animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Takes a Circle's angle from where it is to the given angle.
 */
public class CircleAnimation extends Animation {

    private final Circle circle;
    private final float oldAngle;
    private final float newAngle;

    public CircleAnimation(Circle circle, int newAngle) {
        this.circle = circle;
        this.oldAngle = circle.getAngle();
        this.newAngle = newAngle;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        circle.setAngle(oldAngle + (newAngle - oldAngle) * interpolatedTime);
    }
}
