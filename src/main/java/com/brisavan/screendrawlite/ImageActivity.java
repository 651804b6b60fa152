package com.brisavan.screendrawlite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.brisavan.screendraw.supportclasses.Memory;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the screenshot at Memory.filePath. The finger moves the crop frame, or sizes it when it
 * takes a corner; the crop button saves the part inside the frame over the screenshot and shows
 * the screenshot dialog again. Back leaves the file as it was.
 */
public class ImageActivity extends Activity {

    private Bitmap bitmap;
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bitmap = BitmapFactory.decodeFile(Memory.filePath);

        cropView = new CropView(this);

        Button cropButton = new Button(this);
        cropButton.setText(R.string.crop);
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                crop();
            }
        });

        FrameLayout layout = new FrameLayout(this);
        layout.addView(cropView);
        layout.addView(cropButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(layout);
    }

    private void crop() {
        RectF frame = cropView.getFrameInBitmap();
        Bitmap cropped = Bitmap.createBitmap(bitmap, Math.round(frame.left), Math.round(frame.top),
                Math.max(1, Math.round(frame.width())), Math.max(1, Math.round(frame.height())));
        try {
            FileOutputStream output = new FileOutputStream(Memory.filePath);
            cropped.compress(Bitmap.CompressFormat.PNG, 100, output);
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Memory.drawService.showScreenshotDialog();
        finish();
    }

    /**
     * Shows the screenshot fitted into the view, with the crop frame over it. The frame starts
     * at the whole image and stays inside it.
     */
    private class CropView extends View {

        private static final float CORNER_SIZE = 60;
        private final Paint framePaint = new Paint();
        private final Paint shadePaint = new Paint();
        private final RectF imageRect = new RectF();
        private final RectF frame = new RectF();
        private boolean isSizing;
        private float lastX;
        private float lastY;

        CropView(Context context) {
            super(context);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(4);
            framePaint.setColor(Color.WHITE);
            shadePaint.setColor(Color.parseColor("#99000000"));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
            float width = bitmap.getWidth() * scale;
            float height = bitmap.getHeight() * scale;
            imageRect.set((w - width) / 2, (h - height) / 2, (w + width) / 2, (h + height) / 2);
            frame.set(imageRect);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(bitmap, null, imageRect, null);
            canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, shadePaint);
            canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, shadePaint);
            canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, shadePaint);
            canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, shadePaint);
            canvas.drawRect(frame, framePaint);
        }

        /**
         * A touch near the frame's bottom-right corner sizes it; anywhere else moves it.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isSizing = Math.abs(x - frame.right) < CORNER_SIZE && Math.abs(y - frame.bottom) < CORNER_SIZE;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = x - lastX;
                    float dy = y - lastY;
                    if (isSizing) {
                        frame.right = Math.max(frame.left + CORNER_SIZE, Math.min(frame.right + dx, imageRect.right));
                        frame.bottom = Math.max(frame.top + CORNER_SIZE, Math.min(frame.bottom + dy, imageRect.bottom));
                    } else {
                        dx = Math.max(imageRect.left - frame.left, Math.min(dx, imageRect.right - frame.right));
                        dy = Math.max(imageRect.top - frame.top, Math.min(dy, imageRect.bottom - frame.bottom));
                        frame.offset(dx, dy);
                    }
                    invalidate();
                    break;
            }
            lastX = x;
            lastY = y;
            return true;
        }

        RectF getFrameInBitmap() {
            float scale = bitmap.getWidth() / imageRect.width();
            return new RectF((frame.left - imageRect.left) * scale, (frame.top - imageRect.top) * scale,
                    (frame.right - imageRect.left) * scale, (frame.bottom - imageRect.top) * scale);
        }
    }
}
