package com.brisavan.screendrawlite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brisavan.screendraw.supportclasses.Memory;

import java.util.ArrayList;
import java.util.List;

/**
 * The overlay's drawing surface. Each stroke keeps the color, width, shape and fill in force when
 * it was drawn. Point is free hand; line, circle, rectangle and ellipse run from touch-down to
 * touch-up. A stroke drawn in erase mode clears what lies under it.
 */
public class CanvasView extends View {

    private final List<Stroke> strokes = new ArrayList<>();
    private final List<Stroke> undoneStrokes = new ArrayList<>();
    private Stroke currentStroke;

    private int strokeColor;
    private int strokeWidth;
    private String shape;
    private boolean fillShape;

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The erase strokes clear pixels, which needs a layer of its own.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Takes up the saved stroke settings for the next stroke.
     */
    public void updateDrawData() {
        strokeColor = DrawService.getStrokeColorInt();
        strokeWidth = DrawService.getStrokeWidth();
        shape = DrawService.getSelectedShape();
        fillShape = DrawService.preferences.getBoolean(DrawService.FILL_SHAPE, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currentStroke = new Stroke(x, y);
                strokes.add(currentStroke);
                undoneStrokes.clear();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (currentStroke == null) {
                    return false;
                }
                currentStroke.moveTo(x, y);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    currentStroke = null;
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Stroke stroke : strokes) {
            stroke.draw(canvas);
        }
    }

    /**
     * Takes the last stroke back; nothing happens when there is none.
     */
    public void undo() {
        if (!strokes.isEmpty()) {
            undoneStrokes.add(strokes.remove(strokes.size() - 1));
            invalidate();
        }
    }

    /**
     * Brings back the last undone stroke, until a new stroke is drawn.
     */
    public void redo() {
        if (!undoneStrokes.isEmpty()) {
            strokes.add(undoneStrokes.remove(undoneStrokes.size() - 1));
            invalidate();
        }
    }

    public void clear() {
        strokes.clear();
        undoneStrokes.clear();
        currentStroke = null;
        invalidate();
    }

    /**
     * One stroke with the settings in force at its touch-down.
     */
    private class Stroke {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final String strokeShape;
        private final float startX;
        private final float startY;
        private float endX;
        private float endY;

        Stroke(float x, float y) {
            startX = endX = x;
            startY = endY = y;
            boolean isErase = Memory.isEraseMode;
            strokeShape = isErase ? DrawService.POINT : shape;
            paint.setColor(strokeColor);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            boolean isFillable = !strokeShape.equals(DrawService.POINT) && !strokeShape.equals(DrawService.LINE);
            paint.setStyle(fillShape && isFillable ? Paint.Style.FILL : Paint.Style.STROKE);
            if (isErase) {
                paint.setColor(Color.BLACK);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            }
            path.moveTo(x, y);
        }

        void moveTo(float x, float y) {
            endX = x;
            endY = y;
            path.lineTo(x, y);
        }

        void draw(Canvas canvas) {
            switch (strokeShape) {
                case DrawService.LINE:
                    canvas.drawLine(startX, startY, endX, endY, paint);
                    break;
                case DrawService.CIRCLE:
                    canvas.drawCircle(startX, startY, (float) Math.hypot(endX - startX, endY - startY), paint);
                    break;
                case DrawService.RECTANGLE:
                    canvas.drawRect(Math.min(startX, endX), Math.min(startY, endY), Math.max(startX, endX), Math.max(startY, endY), paint);
                    break;
                case DrawService.ELLIPSE:
                    canvas.drawOval(Math.min(startX, endX), Math.min(startY, endY), Math.max(startX, endX), Math.max(startY, endY), paint);
                    break;
                default:
                    if (startX == endX && startY == endY) {
                        canvas.drawPoint(startX, startY, paint);
                    } else {
                        canvas.drawPath(path, paint);
                    }
            }
        }
    }
}
