/*
 * Covers the service lifecycle and the toolbox controls: start with the tutorial, switching
 * drawing from the toolbox or the notification, moving and rotating the toolbox window, hiding,
 * exiting, help, and migrating an old icon color. Windows are found by a view id they contain, and
 * their positions are read from their WindowManager.LayoutParams. Notification actions are
 * replayed by running MainActivity with the action's intent; index 0 is Undo and index 2 is the
 * drawing switch. Fixed screen qualifiers on the move and rotate tests give known bounds for
 * clamping.
 */
package com.brisavan.screendrawlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.brisavan.screendraw.supportclasses.Memory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Start, drawing on and off, move, rotate, hide, exit, help and the icon color migration.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void startShowsOverlayToolboxNotificationAndTheTutorialThatATapCloses() {
        // Unlike startAppAfterTutorial, startApp leaves the tutorial unseen, so it shows on the
        // overlay.
        DrawService service = startApp();

        assertSame(service, Memory.drawService);
        assertTrue(Memory.isServiceRunning);
        View overlay = window(R.id.drawScreen);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, window(R.id.scrollViewVertical).getVisibility());
        // Only the vertical toolbox exists at start.
        assertNull(window(R.id.scrollViewHorizontal));
        assertEquals("[Undo, Screenshot, Deactivate]", actionTitles(service));

        View tutorial = overlay.findViewById(R.id.tutorialView);
        assertTrue(tutorial.isShown());
        // Any tap on the overlay closes the tutorial and records it as seen.
        tapAt(overlay, 100, 100);
        assertEquals(View.GONE, tutorial.getVisibility());
        assertTrue(preferences().getBoolean(DrawService.HAS_SEEN_TUTORIAL, false));
    }

    @Test
    public void helpShowsTheTutorialAgain() {
        startAppAfterTutorial();
        View tutorial = window(R.id.drawScreen).findViewById(R.id.tutorialView);
        assertEquals(View.GONE, tutorial.getVisibility());

        // Help shows the tutorial again after it was dismissed.
        tap(toolbox(R.id.helpButton));

        assertTrue(tutorial.isShown());
    }

    @Test
    public void drawButtonAndNotificationSwitchDrawingAndTheLabelFlips() {
        DrawService service = startAppAfterTutorial();
        View overlay = window(R.id.drawScreen);

        // Switching drawing off hides the overlay, shrinks its window width to WRAP_CONTENT and
        // renames the last notification action to Activate.
        tap(toolbox(R.id.drawButton));
        assertFalse(service.isDrawingActive());
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, overlay.getLayoutParams().width);
        assertEquals("[Undo, Screenshot, Activate]", actionTitles(service));

        // Action index 2 switches drawing back on, which restores MATCH_PARENT and Deactivate.
        Robolectric.buildActivity(MainActivity.class, actionIntent(service, 2)).setup();
        assertTrue(service.isDrawingActive());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().width);
        assertEquals("[Undo, Screenshot, Deactivate]", actionTitles(service));
    }

    @Test
    public void interstitialShowsOnTheSecondTapThatSwitchesDrawingOff() {
        startAppAfterTutorial();
        View drawButton = toolbox(R.id.drawButton);

        // clickCount counts switches to off: taps one and three switch drawing off, so it is 1
        // after two taps and 2 after three, and only that second switch off logs an
        // InterstitialAd.
        tap(drawButton);
        tap(drawButton);
        assertEquals(1, Memory.clickCount);
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());

        tap(drawButton);
        assertEquals(2, Memory.clickCount);
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    @Config(qualifiers = "w800dp-h1200dp")
    public void moveDragsTheToolboxWhileDrawingIsOffAndKeepsItOnScreen() {
        startAppAfterTutorial();
        View toolbox = window(R.id.scrollViewVertical);
        View moveButton = toolbox(R.id.moveButton);

        // While drawing is on, the drag leaves the toolbox in place and a toast asks the user to
        // switch drawing off.
        drag(moveButton, 10, 10, 110, 60);
        assertPosition(0, 0, toolbox);
        assertEquals(app.getString(R.string.movemessage), ShadowToast.getTextOfLatestToast());

        tap(toolbox(R.id.drawButton));
        // With drawing off, a drag of (100, 50) moves the window by the same amount.
        drag(moveButton, 10, 10, 110, 60);
        assertPosition(100, 50, toolbox);

        // Moves are clamped so the window stays whole on screen: a drag far down-right stops at
        // screen size minus toolbox size, and a drag far up-left stops at 0, 0.
        drag(moveButton, 10, 10, 5000, 5000);
        assertPosition(screenWidth() - toolbox.getWidth(), screenHeight() - toolbox.getHeight(), toolbox);
        drag(moveButton, 5000, 5000, 0, 0);
        assertPosition(0, 0, toolbox);
    }

    @Test
    @Config(qualifiers = "w800dp-h1200dp")
    public void rotateSwapsTheToolboxAtItsPlace() {
        startAppAfterTutorial();
        tap(toolbox(R.id.drawButton));
        drag(toolbox(R.id.moveButton), 10, 10, 110, 60);

        // Rotate replaces the vertical window with a horizontal one at the same x and y, and the
        // draw button now lives in the horizontal window.
        tap(toolbox(R.id.rotateButton));
        assertNull(window(R.id.scrollViewVertical));
        View horizontal = window(R.id.scrollViewHorizontal);
        assertPosition(100, 50, horizontal);
        assertSame(horizontal, window(R.id.drawButton));

        // Rotating back restores the vertical window at the same place.
        tap(toolbox(R.id.rotateButton));
        assertNull(window(R.id.scrollViewHorizontal));
        assertPosition(100, 50, window(R.id.scrollViewVertical));
    }

    @Test
    public void hideShowsItsHintOnceAndTheNotificationBringsTheToolboxBack() {
        DrawService service = startAppAfterTutorial();
        View toolbox = window(R.id.scrollViewVertical);

        // The first hide only shows a hint; the toolbox stays until OK is pressed, and then it
        // hides while the overlay stays visible.
        tap(toolbox(R.id.hideButton));
        Dialog hint = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, toolbox.getVisibility());
        hint.findViewById(R.id.okButton).performClick();
        assertEquals(View.GONE, toolbox.getVisibility());
        assertEquals(View.VISIBLE, window(R.id.drawScreen).getVisibility());

        // The content intent of the foreground notification, run through MainActivity, shows the
        // toolbox again.
        Robolectric.buildActivity(MainActivity.class, shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent()).setup();
        assertEquals(View.VISIBLE, toolbox.getVisibility());

        // The second hide opens no new dialog, since the latest is still the first hint, and it
        // hides the toolbox at once.
        tap(toolbox(R.id.hideButton));
        assertSame(hint, ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, toolbox.getVisibility());
    }

    @Test
    public void exitClearsHidesUnbindsAndStops() {
        DrawService service = startAppAfterTutorial();

        // Exit hides both windows, clears the running flag and the static service reference,
        // unbinds one connection and stops the foreground service.
        tap(toolbox(R.id.exitButton));

        assertEquals(View.GONE, window(R.id.drawScreen).getVisibility());
        assertEquals(View.GONE, window(R.id.scrollViewVertical).getVisibility());
        assertFalse(Memory.isServiceRunning);
        assertNull(Memory.drawService);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void oldBlackIconColorIsMigratedAtStart() {
        // A stored icon color equal to DrawService.BLACK is replaced with "#E6FFFFFF" at start.
        preferences().edit().putString(DrawService.ICON_COLOR, DrawService.BLACK).commit();

        startApp();

        assertEquals("#E6FFFFFF", preferences().getString(DrawService.ICON_COLOR, null));
    }

    /**
     * Joins the action titles in the "[a, b]" form so the whole list is compared in one assertion.
     */
    private static String actionTitles(DrawService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        StringBuilder titles = new StringBuilder();
        for (Notification.Action action : notification.actions) {
            titles.append(titles.length() == 0 ? "" : ", ").append(action.title);
        }
        return "[" + titles + "]";
    }


    /**
     * idle runs any callbacks the touch handlers posted before the caller asserts.
     */
    private static void tapAt(View window, float x, float y) {
        touch(window, MotionEvent.ACTION_DOWN, x, y);
        touch(window, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
        idle();
    }

    /**
     * Compares x and y as one string, so a failure shows both coordinates together.
     */
    private static void assertPosition(int x, int y, View window) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(x + "," + y, params.x + "," + params.y);
    }
}
