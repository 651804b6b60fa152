package com.brisavan.screendraw.supportclasses;

import android.graphics.Point;
import android.view.WindowManager;

/**
 * The screen size in pixels, read from the default display. calculateScreenSizes reads it again,
 * for example after a rotation.
 */
public class ScreenOptions {

    private final WindowManager windowManager;
    private int screenWidth;
    private int screenHeight;

    public ScreenOptions(WindowManager windowManager) {
        this.windowManager = windowManager;
        calculateScreenSizes();
    }

    public void calculateScreenSizes() {
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }
}
