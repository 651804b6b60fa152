/*
 * Drives the drawing overlay of a running DrawService through touches, toolbox taps and dialog
 * clicks, then checks what was painted by reading colors from a bitmap rendered from the overlay's
 * canvas view. Each test calls start, which starts the service past the tutorial and stores the
 * overlay window root that stroke and pixel both use. Native graphics mode renders real pixels, so
 * the alpha and color checks reflect actual paint. Some tests preset SharedPreferences before
 * start so the service loads them, and others read static state on Memory and DrawService
 * directly.
 */
package com.brisavan.screendrawlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.brisavan.screendraw.supportclasses.Memory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drawing, shapes, erase, undo and redo, delete and the settings dialog, checked on the pixels
 * that the overlay draws.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest extends AppTest {

    /**
     * Root view of the overlay window, set by start; stroke and pixel need it, so start must run
     * first in every test.
     */
    private View overlay;

    private DrawService start() {
        DrawService service = startAppAfterTutorial();
        overlay = window(R.id.drawScreen);
        return service;
    }

    @Test
    public void strokeDrawsInTheSavedColorWidthAndOpacity() {
        // Written before start so the service picks them up when it starts; "#800000FF" is ARGB
        // with alpha 0x80 and pure blue.
        preferences().edit().putString(DrawService.STROKE_COLOR, "#800000FF").putInt(DrawService.STROKE_WIDTH, 20).commit();
        start();

        stroke(50, 50, 150, 50);

        // RGB is masked so only blue is compared, and alpha is checked on its own with a tolerance
        // of 2 to allow for blending rounding.
        int pixel = pixel(100, 50);
        assertEquals(Color.BLUE & 0xFFFFFF, pixel & 0xFFFFFF);
        assertEquals(0x80, Color.alpha(pixel), 2);
        // A width of 20 spreads 10 pixels to each side of y = 50, so y = 58 lies inside the stroke
        // and y = 62 outside it.
        assertTrue(Color.alpha(pixel(100, 58)) > 0);
        assertEquals(0, Color.alpha(pixel(100, 62)));
    }

    @Test
    public void shapeDialogPicksCircleWithFillAndTheIconFollowsBackRestores() {
        start();
        tap(toolbox(R.id.shapeButton));
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Circle and fill are chosen before confirming, and the toolbox shape icon then switches
        // to the circle.
        tap(dialog.findViewById(R.id.circleButton));
        ((CheckBox) dialog.findViewById(R.id.fillCheckBox)).setChecked(true);
        tap(dialog.findViewById(R.id.pickShapeButton));
        assertFalse(dialog.isShowing());
        assertEquals(R.drawable.circle_white_48dp, drawableOf(toolbox(R.id.shapeButton)));

        // A 30-pixel drag makes a circle of radius 30 around the down point; because it is filled,
        // its center (100, 100) is painted, while (100, 140) is 40 pixels out and stays clear.
        stroke(100, 100, 130, 100);
        assertTrue(Color.alpha(pixel(100, 100)) > 0);
        assertEquals(0, Color.alpha(pixel(100, 140)));

        tap(toolbox(R.id.shapeButton));
        dialog = ShadowDialog.getLatestDialog();
        tap(dialog.findViewById(R.id.rectangleButton));
        assertEquals(DrawService.RECTANGLE, DrawService.getSelectedShape());
        // Rectangle was only selected, not confirmed, so Back reverts both the shape and the icon
        // to the circle.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(DrawService.CIRCLE, DrawService.getSelectedShape());
        assertEquals(R.drawable.circle_white_48dp, drawableOf(toolbox(R.id.shapeButton)));
    }

    @Test
    public void eachShapeRunsFromTouchDownToTouchUp() {
        start();
        // A point on the line at (70, 20) is painted, and (70, 40), 20 pixels off the line, stays
        // clear.
        pickShape(DrawService.LINE);
        stroke(20, 20, 120, 20);
        assertTrue(Color.alpha(pixel(70, 20)) > 0);
        assertEquals(0, Color.alpha(pixel(70, 40)));

        pickShape(DrawService.CIRCLE);
        // The circle is centered on the down point with the drag length as radius: (200, 230) is
        // on the outline, and the unfilled center stays clear.
        stroke(200, 200, 230, 200);
        assertTrue(Color.alpha(pixel(200, 230)) > 0);
        assertEquals(0, Color.alpha(pixel(200, 200)));

        pickShape(DrawService.RECTANGLE);
        // The rectangle spans the two corners: (120, 350) is on its right edge, and its center
        // (70, 350) stays clear.
        stroke(20, 300, 120, 400);
        assertTrue(Color.alpha(pixel(120, 350)) > 0);
        assertEquals(0, Color.alpha(pixel(70, 350)));

        pickShape(DrawService.ELLIPSE);
        // The ellipse fits the box from (150, 300) to (300, 360); the left end of its middle axis
        // (150, 330) is painted, while (152, 302) near the box corner lies outside the curve.
        stroke(150, 300, 300, 360);
        assertTrue(Color.alpha(pixel(150, 330)) > 0);
        assertEquals(0, Color.alpha(pixel(152, 302)));
    }

    @Test
    public void fillIsOnlyForCircleRectangleAndEllipse() {
        start();
        tap(toolbox(R.id.shapeButton));
        Dialog dialog = ShadowDialog.getLatestDialog();
        tap(dialog.findViewById(R.id.rectangleButton));
        CheckBox fill = dialog.findViewById(R.id.fillCheckBox);
        fill.setChecked(true);
        assertEquals(View.VISIBLE, fill.getVisibility());

        // Switching to a line hides the fill box and writes false to FILL_SHAPE although it was
        // checked; the getter default of true shows that false was really stored.
        tap(dialog.findViewById(R.id.lineButton));
        assertEquals(View.GONE, fill.getVisibility());
        assertFalse(preferences().getBoolean(DrawService.FILL_SHAPE, true));
    }

    @Test
    public void eraserTogglesItsIconAndRemovesDrawing() {
        start();
        stroke(50, 50, 150, 50);

        // Erase toggles a static flag on Memory and swaps the icon; the vertical stroke at x = 100
        // then clears where it crosses the earlier line, while (60, 50) keeps its paint.
        tap(toolbox(R.id.eraseButton));
        assertTrue(Memory.isEraseMode);
        assertEquals(R.drawable.ic_eraser_variant_white_48dp, drawableOf(toolbox(R.id.eraseButton)));
        stroke(100, 20, 100, 80);
        assertEquals(0, Color.alpha(pixel(100, 50)));
        assertTrue(Color.alpha(pixel(60, 50)) > 0);

        tap(toolbox(R.id.eraseButton));
        assertFalse(Memory.isEraseMode);
        assertEquals(R.drawable.ic_eraser_white_48dp, drawableOf(toolbox(R.id.eraseButton)));
    }

    @Test
    public void undoAndRedoFromTheToolboxAndUndoFromTheNotification() {
        DrawService service = start();
        stroke(50, 50, 150, 50);
        stroke(50, 100, 150, 100);

        // Undo removes only the last stroke, the one at y = 100, and redo brings it back.
        tap(toolbox(R.id.undoButton));
        assertEquals(0, Color.alpha(pixel(100, 100)));
        tap(toolbox(R.id.redoButton));
        assertTrue(Color.alpha(pixel(100, 100)) > 0);

        // Runs MainActivity with the notification action at index 0, which is Undo, so the second
        // stroke goes again while the first stays.
        Robolectric.buildActivity(MainActivity.class, actionIntent(service, 0)).setup();
        assertEquals(0, Color.alpha(pixel(100, 100)));
        assertTrue(Color.alpha(pixel(100, 50)) > 0);
    }

    @Test
    public void undoPastTheFirstStrokeAndRedoAfterANewStroke() {
        start();
        stroke(50, 50, 150, 50);
        // The second undo has nothing left to remove, yet a single redo still restores the stroke.
        tap(toolbox(R.id.undoButton));
        tap(toolbox(R.id.undoButton));
        tap(toolbox(R.id.redoButton));
        assertTrue(Color.alpha(pixel(100, 50)) > 0);

        tap(toolbox(R.id.undoButton));
        // A new stroke after an undo empties what redo could restore, so the first stroke stays
        // gone.
        stroke(50, 100, 150, 100);
        tap(toolbox(R.id.redoButton));
        assertEquals(0, Color.alpha(pixel(100, 50)));
    }

    @Test
    public void deleteClearsTheDrawingAndAllTexts() {
        DrawService service = start();
        stroke(50, 50, 150, 50);
        // The overlay holds three children of its own, so one text makes four; delete removes the
        // stroke and the text and leaves the three.
        service.addTextView("hello", 20, Color.BLACK, 0, false, Memory.FONT);
        assertEquals(4, ((android.view.ViewGroup) overlay).getChildCount());

        tap(toolbox(R.id.deleteButton));

        assertEquals(0, Color.alpha(pixel(100, 50)));
        assertEquals(3, ((android.view.ViewGroup) overlay).getChildCount());
    }

    @Test
    public void settingsDialogSavesStrokeAndToolboxOnOkAndBackRestores() {
        start();
        // settingsView is a static on DrawService that holds the content of the open dialog.
        tap(toolbox(R.id.settingsButton));
        View settings = DrawService.settingsView;
        ((SeekBar) settings.findViewById(R.id.strokeSizeSeekBar)).setProgress(25);
        ((SeekBar) settings.findViewById(R.id.strokeTransparencyBar)).setProgress(50);
        // Width 25 and 50 percent opacity are set above; touching the picker at its left edge, mid
        // height, chooses red, so the stroke color becomes "#80FF0000", with 0x80 as the alpha for
        // 50 percent.
        View picker = settings.findViewById(R.id.colorPicker);
        touch(picker, MotionEvent.ACTION_DOWN, 0, picker.getHeight() / 2f);
        // On the toolbox tab the same opacity bar sets the toolbox color: 40 percent gives alpha
        // 0x66, which is 102 of 255. Icon size 3 resizes the buttons at once, before OK.
        tap(settings.findViewById(R.id.toolboxButton));
        ((SeekBar) settings.findViewById(R.id.strokeTransparencyBar)).setProgress(40);
        ((SeekBar) settings.findViewById(R.id.iconSizeSeekBar)).setProgress(3);
        // idle lets the layout pass run so the button width reflects the new icon size.
        idle();
        assertEquals(80, toolbox(R.id.undoButton).getWidth());
        tap(settings.findViewById(R.id.pickColorButton));

        assertEquals(25, preferences().getInt(DrawService.STROKE_WIDTH, 0));
        assertEquals("#80FF0000", preferences().getString(DrawService.STROKE_COLOR, null));
        assertEquals("#6637474F", preferences().getString(DrawService.TOOLBOX_COLOR, null));
        assertEquals(3, preferences().getInt(DrawService.ICON_SIZE, 0));
        assertEquals(80, toolbox(R.id.undoButton).getWidth());

        // Width is moved to 5 and Back is pressed, which leaves both the in-memory width and the
        // stored width at 25.
        tap(toolbox(R.id.settingsButton));
        ((SeekBar) DrawService.settingsView.findViewById(R.id.strokeSizeSeekBar)).setProgress(5);
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(25, Memory.STROKE_WIDTH);
        assertEquals(25, preferences().getInt(DrawService.STROKE_WIDTH, 0));
    }

    @Test
    public void iconRadioPicksTheIconColorAndARotationReopensTheOtherLayout() {
        DrawService service = start();
        tap(toolbox(R.id.settingsButton));
        tap(DrawService.settingsView.findViewById(R.id.toolboxButton));
        // With the icon radio chosen, the opacity bar changes the icon color (50 percent giving
        // alpha 0x80) and leaves the toolbox color as it was.
        DrawService.settingsView.findViewById(R.id.radioIcon).performClick();
        ((SeekBar) DrawService.settingsView.findViewById(R.id.strokeTransparencyBar)).setProgress(50);
        assertEquals("#80FFFFFF", Memory.ICON_COLOR);
        assertEquals("#CC37474F", Memory.TOOLBOX_COLOR);

        // Landscape qualifiers plus the new configuration make the service lay out the settings
        // content horizontally while the dialog stays open.
        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, service.getOrientation());
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) DrawService.settingsView).getOrientation());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void opacityBarAndStoredAlphaRoundTrip() {
        // Every progress value from 1 to 100 must survive the trip to a 0–255 alpha and back, so
        // any drift in the rounding would shift some value by one.
        for (int progress = 1; progress <= 100; progress++) {
            Memory.setTransparency(progress / 100d);
            assertEquals(progress, Memory.getIntTransparencyFromColor(Memory.STROKE_COLOR));
        }
        // 0.01 times 255 is 2.55, which is stored as alpha 0x03, so the conversion rounds rather
        // than truncates.
        Memory.setTransparency(0.01);
        assertEquals("#03E53935", Memory.STROKE_COLOR);
    }

    /**
     * Opens the shape dialog, clicks the button whose id name is the shape string followed by
     * "Button", and confirms, so each shape constant must match a button id in that layout.
     */
    private void pickShape(String shape) {
        tap(toolbox(R.id.shapeButton));
        Dialog dialog = ShadowDialog.getLatestDialog();
        int id = app.getResources().getIdentifier(shape + "Button", "id", app.getPackageName());
        tap(dialog.findViewById(id));
        tap(dialog.findViewById(R.id.pickShapeButton));
    }

    /**
     * Robolectric records which drawable resource an image came from, so icons are compared by
     * resource id.
     */
    private static int drawableOf(View imageView) {
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    /**
     * The midpoint move gives the path a point between down and up; shapes span from the down
     * point to the final point.
     */
    private void stroke(float fromX, float fromY, float toX, float toY) {
        touch(overlay, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(overlay, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2);
        touch(overlay, MotionEvent.ACTION_MOVE, toX, toY);
        touch(overlay, MotionEvent.ACTION_UP, toX, toY);
    }

    /**
     * Renders the canvas view into a new ARGB_8888 bitmap on every call, so the result reflects
     * all touches so far; findViewById also matches the root itself when it carries the id.
     */
    private int pixel(int x, int y) {
        View canvasView = overlay.findViewById(R.id.drawScreen);
        Bitmap bitmap = Bitmap.createBitmap(canvasView.getWidth(), canvasView.getHeight(), Bitmap.Config.ARGB_8888);
        canvasView.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }
}
