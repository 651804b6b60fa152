/*
 * Adds, edits, drags and deletes text views on the overlay through the text dialog, whose content
 * is reached through DrawService.settingsView. The overlay's first three children are its own
 * views, so texts are read from index 3 onward in the order they were added. Drags reach the
 * overlay as a sequence of DragEvents carrying the text as local state. Several tests read static
 * values on Memory to see what Back restores.
 */
package com.brisavan.screendrawlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.brisavan.screendraw.supportclasses.Memory;
import com.brisavan.screendraw.supportclasses.TextInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Texts on the overlay: the text dialog, its hint, editing by a tap, dragging and deleting.
 */
@RunWith(RobolectricTestRunner.class)
public class TextTest extends AppTest {

    /**
     * Root of the overlay window, set by start before any helper uses it.
     */
    private ViewGroup overlay;

    @Test
    public void textDialogAddsTextsRefusesEmptyTextAndShowsItsHintOnce() {
        start();

        openTextDialog();
        // Empty text is refused with a toast, and the dialog stays open.
        tap(dialogView(R.id.pickTextButton));
        assertEquals(app.getString(R.string.enterText), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        confirmText("Hello");
        // The first added text brings up a hint dialog; after the second add, no new hint appears
        // and the text dialog is closed.
        Dialog hint = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.textHint), ((TextView) hint.findViewById(R.id.content)).getText().toString());
        hint.findViewById(R.id.okButton).performClick();

        openTextDialog();
        // The size bar starts at progress 14.
        assertEquals(14, ((SeekBar) dialogView(R.id.textSizeSeekBar)).getProgress());
        // Hue 0 at full color is red, and the preference stores it as "#FF0000", without alpha.
        pickColor(0);
        assertEquals(Color.RED, ((TextView) dialogView(R.id.previewTextView)).getCurrentTextColor());
        confirmText("World");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Color.RED, text(1).getCurrentTextColor());
        assertEquals("#FF0000", preferences().getString(DrawService.FONT_COLOR, null));
        assertEquals("Hello", text(0).getText().toString());
        assertEquals("World", text(1).getText().toString());
        // The second text's tag carries id 1, so ids count from 0 in the order texts are added.
        assertEquals(1, ((TextInfo) text(1).getTag()).getId());
    }

    @Test
    public void tapOnATextEditsItAndOnlyNewTextsSaveTheDefaults() {
        start();
        openTextDialog();
        ((SeekBar) dialogView(R.id.textSizeSeekBar)).setProgress(20);
        pickColor(0);
        confirmText("Hello");
        // Progress 20 was set above, and 30 is stored; the assertions pair progress 40 with a
        // 50-pixel text and the default 14 with 24.
        assertEquals(30, preferences().getInt(DrawService.FONT_SIZE, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        openTextDialog();
        // Hue 2/3 gives the second text a color other than red.
        pickColor(2 / 3f);
        confirmText("World");

        // Tapping a text reopens the dialog filled with that text's own settings.
        tap(text(0));
        assertEquals("Hello", ((EditText) dialogView(R.id.editText)).getText().toString());
        assertEquals(20, ((SeekBar) dialogView(R.id.textSizeSeekBar)).getProgress());
        ((SeekBar) dialogView(R.id.textSizeSeekBar)).setProgress(40);
        ((SeekBar) dialogView(R.id.textRotationSeekBar)).setProgress(90);
        // Rotation progress 90 is set just above and shows as -90 degrees on the preview.
        assertEquals(-90f, ((TextView) dialogView(R.id.previewTextView)).getRotation(), 0);
        Spinner spinner = (Spinner) dialogView(R.id.fontSpinner);
        spinner.setSelection(((SpinnerAdapter) spinner.getAdapter()).getPosition("DejaVuSerif"));
        // idle lets the spinner's posted selection callback run.
        idle();
        confirmText("Edited");
        assertEquals("DejaVuSerif", ((TextInfo) text(0).getTag()).getFont());

        // Editing changes the text in place: there are still five children, and the first text
        // stays at index 0. The stored size stays 30 because only new texts save the defaults.
        assertEquals(5, overlay.getChildCount());
        assertEquals("Edited", text(0).getText().toString());
        assertEquals(Color.RED, text(0).getCurrentTextColor());
        assertEquals(-90f, text(0).getRotation(), 0);
        assertEquals(50, text(0).getTextSize(), 0.5);
        assertEquals(30, preferences().getInt(DrawService.FONT_SIZE, 0));

        tap(text(1));
        // Back after opening the second text leaves Memory's font color at the red it held, not at
        // the second text's color.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("#FFFF0000", Memory.FONT_COLOR);
    }

    @Test
    public void fontSpinnerAndBackRestoringTheOldTextSettings() {
        start();
        openTextDialog();
        Spinner spinner = (Spinner) dialogView(R.id.fontSpinner);
        TextView preview = (TextView) dialogView(R.id.previewTextView);
        Typeface before = preview.getTypeface();
        // Choosing a font updates Memory.FONT and the preview typeface right away.
        spinner.setSelection(((SpinnerAdapter) spinner.getAdapter()).getPosition("DejaVuSerif"));
        idle();
        assertEquals("DejaVuSerif", Memory.FONT);
        assertNotSame(before, preview.getTypeface());
        ((SeekBar) dialogView(R.id.textSizeSeekBar)).setProgress(50);

        // With size progress 50 set above, Back restores the font, the size of 24 and the stored
        // font, and adds no text.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals("DejaVuSans", Memory.FONT);
        assertEquals(24, Memory.FONT_SIZE);
        assertEquals("DejaVuSans", preferences().getString(DrawService.FONT, null));
        assertEquals(3, overlay.getChildCount());
    }

    @Test
    public void longPressDragsATextAndADropOnTheDeleteZoneRemovesIt() {
        start();
        openTextDialog();
        confirmText("Hello");
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        openTextDialog();
        confirmText("World");
        View deleteZone = overlay.findViewById(R.id.deleteTextLayout);

        // A long press hides the text and shows the delete zone while the drag lasts.
        longPress(text(0));
        assertEquals(View.VISIBLE, deleteZone.getVisibility());
        assertEquals(View.GONE, text(0).getVisibility());
        drag(text(0), 200, 100);
        assertEquals(View.VISIBLE, text(0).getVisibility());
        assertEquals(View.GONE, deleteZone.getVisibility());
        // A drop at (200, 100) places the text at (195, 95), because the 5-pixel touch offset from
        // longPress is subtracted.
        assertEquals(195, text(0).getX(), 0);
        assertEquals(95, text(0).getY(), 0);

        TextView world = text(1);
        longPress(world);
        // A drop inside the delete zone removes the text from the overlay and hides the zone, so
        // Hello is again the only text, at index 0.
        drag(world, 100, deleteZone.getTop() + 10);
        assertEquals(View.GONE, deleteZone.getVisibility());
        assertSame(null, world.getParent());
        assertEquals("Hello", text(0).getText().toString());
    }

    private void start() {
        startAppAfterTutorial();
        overlay = (ViewGroup) window(R.id.drawScreen);
    }

    private void openTextDialog() {
        tap(toolbox(R.id.textButton));
    }

    /**
     * The text dialog's content sits in the same static field as the settings dialog's content.
     */
    private View dialogView(int id) {
        return DrawService.settingsView.findViewById(id);
    }

    /**
     * A touch on the middle row of the color picker, where the hue runs across at full color.
     */
    private void pickColor(float hue) {
        View picker = dialogView(R.id.textColorPicker);
        // Half height is the full-color row, and x is the picker width times the hue fraction.
        touch(picker, android.view.MotionEvent.ACTION_DOWN, picker.getWidth() * hue, picker.getHeight() / 2f);
    }

    private void confirmText(String text) {
        EditText editText = (EditText) dialogView(R.id.editText);
        editText.setText(text);
        // The preview mirrors the edit field as it changes.
        assertEquals(text, ((TextView) dialogView(R.id.previewTextView)).getText().toString());
        tap(dialogView(R.id.pickTextButton));
    }

    /**
     * The texts follow the overlay's canvas, tutorial and delete zone.
     */
    private TextView text(int index) {
        return (TextView) overlay.getChildAt(3 + index);
    }

    /**
     * The finger goes down 5 pixels into the text and stays until the long click.
     */
    private static void longPress(View text) {
        touch(text, android.view.MotionEvent.ACTION_DOWN, 5, 5);
        text.performLongClick();
        idle();
    }

    /**
     * The drag as the system delivers it to the overlay: start, location, drop and end.
     */
    private void drag(View text, float x, float y) {
        int[] actions = {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED};
        for (int action : actions) {
            // setResult(true) marks the drop as accepted in the events, including the final
            // ACTION_DRAG_ENDED.
            overlay.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).setLocalState(text).setResult(true).build());
        }
        idle();
    }
}
