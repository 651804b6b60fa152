package com.brisavan.screendraw.supportclasses;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brisavan.screendrawlite.DrawService;

/**
 * Picks a color by touch. The hue runs from left to right; the upper half runs from white to the
 * full color (saturation), the lower half from the full color to black (value). A pick keeps the
 * active color's opacity and is written into the Memory color that the active flag names.
 */
public class ColorPicker extends View {

    private final Paint paint = new Paint();
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] hsv = new float[3];
    private Shader hueShader;
    private Shader shadeShader;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(4);
    }

    /**
     * Shows a color and makes it the active Memory color: the marker moves to its place.
     */
    public void setColor(int color) {
        Memory.setActiveColor(color);
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{i * 60, 1, 1});
        }
        hueShader = new LinearGradient(0, 0, width, 0, hues, null, Shader.TileMode.CLAMP);
        shadeShader = new LinearGradient(0, 0, 0, height, new int[]{Color.WHITE, Color.TRANSPARENT, Color.BLACK}, null, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        paint.setShader(hueShader);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(shadeShader);
        canvas.drawRect(0, 0, width, height, paint);

        float x = hsv[0] / 360 * width;
        float y = hsv[1] < 1 ? hsv[1] * height / 2 : height - hsv[2] * height / 2;
        markerPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(x, y, 12, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = Math.max(0, Math.min(event.getX(), getWidth()));
        float y = Math.max(0, Math.min(event.getY(), getHeight()));
        float half = getHeight() / 2f;
        float hue = Math.min(x / getWidth() * 360, 359.9f);
        int color = y < half
                ? Color.HSVToColor(new float[]{hue, y / half, 1})
                : Color.HSVToColor(new float[]{hue, 1, (getHeight() - y) / half});
        setColor(color);
        pick();
        return true;
    }

    /**
     * Refreshes what shows the picked color.
     */
    private void pick() {
        if (Memory.isStrokeColor) {
            Memory.circleView.setColorAndInvalidate(Color.parseColor(Memory.STROKE_COLOR));
        } else if (Memory.isToolboxColor) {
            DrawService.applyToolboxColor();
        } else if (Memory.isIconColor) {
            DrawService.applyIconColor();
        } else if (Memory.isFontColor) {
            Memory.previewTextView.setTextColor(Color.parseColor(Memory.FONT_COLOR));
        }
    }
}
