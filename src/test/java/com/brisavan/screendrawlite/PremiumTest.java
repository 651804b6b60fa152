/*
 * Covers the features around premium: toolbox buttons chosen in the preferences screen, the
 * quick-settings tile, the purchase that a count of premium actions triggers, and the rating
 * dialog. The tests start the service, then play out the activities it launches by running
 * MainActivity with the intent it started; billing answers reach the service that way. The paid
 * answer of BillingService is a static setting that is reset after each test. Timing is driven by
 * advancing the main looper and by presetting timestamps in SharedPreferences.
 */
package com.brisavan.screendrawlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.CheckBox;

import com.android.vending.billing.BillingService;
import com.brisavan.screendraw.supportclasses.Memory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Button preferences, the quick-settings tile, premium and the rating dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest extends AppTest {

    /**
     * The paid flag outlives a test, so it is set back to unpaid for the tests that follow.
     */
    @After
    public void unpaid() {
        BillingService.setPaid(false);
    }

    @Test
    public void buttonSwitchedOffInThePreferencesIsGoneFromTheToolboxAfterLeavingThem() {
        startAppAfterTutorial();
        View overlay = window(R.id.drawScreen);
        View oldToolbox = window(R.id.scrollViewVertical);
        // Opening the preferences hides the toolbox and starts PreferencesListActivity.
        tap(toolbox(R.id.preferencesButton));
        assertEquals(View.GONE, window(R.id.scrollViewVertical).getVisibility());
        Intent started = nextStartedActivity();
        assertEquals(PreferencesListActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<PreferencesListActivity> preferences = Robolectric.buildActivity(PreferencesListActivity.class, started).setup();
        // Each checkbox carries the id name of its toolbox button as its tag.
        CheckBox undo = preferences.get().getWindow().getDecorView().findViewWithTag("undoButton");
        assertTrue(undo.isChecked());
        undo.setChecked(false);
        // Finishing and pausing the preferences screen makes the service rebuild its windows: the
        // old overlay and toolbox are removed, and a new toolbox shows only the buttons still
        // checked.
        preferences.get().finish();
        preferences.pause();

        assertFalse(windows().contains(overlay));
        assertFalse(windows().contains(oldToolbox));
        View toolbox = window(R.id.scrollViewVertical);
        assertEquals(View.VISIBLE, toolbox.getVisibility());
        assertEquals(View.GONE, toolbox.findViewById(R.id.undoButton).getVisibility());
        assertEquals(View.VISIBLE, toolbox.findViewById(R.id.redoButton).getVisibility());
    }

    @Test
    public void tileShowsWhetherTheServiceRunsAndToggles() {
        QuickSettingsService tile = Robolectric.buildService(QuickSettingsService.class).create().get();
        // With no service running the tile is inactive and a click launches MainActivity; once the
        // service runs the tile turns active, and a click stops the service.
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        DrawService service = startAppAfterTutorial();
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertFalse(Memory.isServiceRunning);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void tenthPremiumActionStartsThePurchaseWhichAnswersUnpaid() {
        startAppAfterTutorial();
        // Start launches an activity carrying the "checkPremium" extra.
        assertTrue(nextStartedActivity().hasExtra("checkPremium"));
        View eraseButton = toolbox(R.id.eraseButton);
        // Nine taps toggle erase mode an odd number of times, which leaves it on, and start no
        // activity.
        for (int i = 0; i < 9; i++) {
            tap(eraseButton);
        }
        assertTrue(Memory.isEraseMode);
        assertNull(nextStartedActivity());

        // The tenth tap leaves erase mode unchanged and starts the purchase instead.
        tap(eraseButton);
        assertTrue(Memory.isEraseMode);
        Intent purchase = nextStartedActivity();
        assertTrue(purchase.hasExtra("purchase"));
        // The unpaid answer stores no ITAP key, and the next tap is still blocked, so erase mode
        // stays on.
        Robolectric.buildActivity(MainActivity.class, purchase).setup();
        assertFalse(preferences().contains(DrawService.ITAP));
        tap(eraseButton);
        assertTrue(Memory.isEraseMode);
    }

    @Test
    public void paidAnswerMakesPremium() {
        startAppAfterTutorial();
        Intent checkPremium = nextStartedActivity();
        // A preset count of 9 makes the next erase tap the tenth.
        preferences().edit().putInt(DrawService.ACTION_COUNT, 9).commit();

        BillingService.setPaid(true);
        // The paid answer to checkPremium stores ITAP, so the tenth tap now toggles erase mode on.
        Robolectric.buildActivity(MainActivity.class, checkPremium).setup();

        assertTrue(preferences().getBoolean(DrawService.ITAP, false));
        tap(toolbox(R.id.eraseButton));
        assertTrue(Memory.isEraseMode);
    }

    @Test
    public void itapKeyMakesPremiumWithoutAds() {
        preferences().edit().putBoolean(DrawService.ITAP, true).putInt(DrawService.ACTION_COUNT, 9).commit();
        startAppAfterTutorial();
        // Because ITAP is already stored, no checkPremium activity is started.
        assertNull(nextStartedActivity());

        View drawButton = toolbox(R.id.drawButton);
        // Four draw taps switch drawing off twice, so clickCount reaches 2, the point at which
        // StartTest sees an interstitial logged; here none is logged.
        for (int i = 0; i < 4; i++) {
            tap(drawButton);
        }
        // Rotate still swaps to the horizontal toolbox, which is shown.
        tap(toolbox(R.id.rotateButton));

        assertEquals(2, Memory.clickCount);
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        assertTrue(window(R.id.scrollViewHorizontal).isShown());
    }

    @Test
    public void ratingDialogAnHourAfterInstallYesOpensTheStoreAndItShowsOnce() {
        // 3,700,000 ms is just past one hour, which is 3,600,000 ms.
        preferences().edit().putLong(DrawService.INSTALLATION_DATE, System.currentTimeMillis() - 3700000).commit();
        startAppAfterTutorial();
        nextStartedActivity();
        // The dialog comes up after a delay, so the looper is advanced 3 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        assertEquals(View.VISIBLE, rating.findViewById(R.id.ratingLayout).getVisibility());
        // Yes closes the dialog and opens the store page for the app's package.
        rating.findViewById(R.id.yesButton).performClick();
        assertFalse(rating.isShowing());
        Intent store = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.brisavan.screendrawlite", store.getDataString());

        DrawService service = Memory.drawService;
        // Once the rating was answered, a second call shows nothing new.
        service.showRatingDialog();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noRatingDialogWithinTheFirstHourAndNoCloses() {
        startAppAfterTutorial();
        // A fresh install gets no dialog within those seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(ShadowDialog.getLatestDialog());

        // The date is set to exactly one hour ago and the dialog is opened directly; No closes it
        // and records HAS_SEEN_RATING.
        preferences().edit().putLong(DrawService.INSTALLATION_DATE, System.currentTimeMillis() - 3600000).commit();
        Memory.drawService.showRatingDialog();
        Dialog rating = ShadowDialog.getLatestDialog();
        rating.findViewById(R.id.noButton).performClick();
        assertFalse(rating.isShowing());
        assertTrue(preferences().getBoolean(DrawService.HAS_SEEN_RATING, false));
    }
}
