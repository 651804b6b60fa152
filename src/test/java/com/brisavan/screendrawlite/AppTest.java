package com.brisavan.screendrawlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.brisavan.screendraw.supportclasses.Memory;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/**
 * Starts the app as the launcher does and does the host's part: it registers the service's
 * binder for the bind that MainActivity makes and creates the service that MainActivity started.
 * The app's statics are set back to their defaults before each test.
 */
public abstract class AppTest {

    protected Application app;
    protected ServiceController<DrawService> controller;

    @Before
    public void resetStatics() {
        app = RuntimeEnvironment.getApplication();
        Memory.drawService = null;
        Memory.serviceConnection = null;
        Memory.isServiceRunning = false;
        Memory.isEraseMode = false;
        Memory.isRecording = false;
        Memory.clickCount = 0;
        Memory.STROKE_COLOR = "#FFE53935";
        Memory.TOOLBOX_COLOR = "#CC37474F";
        Memory.ICON_COLOR = "#E6FFFFFF";
        Memory.FONT_COLOR = "#FF1E88E5";
        Memory.FONT = "DejaVuSans";
        Memory.STROKE_WIDTH = 10;
        Memory.ICON_SIZE = 0;
        Memory.FONT_SIZE = 24;
        Memory.PDF_SIZE = 9;
        DrawService.dialogView = null;
    }

    /**
     * The launcher's start; the tutorial of the first start is still open.
     */
    protected DrawService startApp() {
        controller = Robolectric.buildService(DrawService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DrawService.class), controller.get().onBind(null));
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        DrawService service = controller.withIntent(started).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    /**
     * Starts the app with the tutorial already seen.
     */
    protected DrawService startAppAfterTutorial() {
        preferences().edit().putBoolean(DrawService.HAS_SEEN_TUTORIAL, true).commit();
        return startApp();
    }

    protected android.content.SharedPreferences preferences() {
        return app.getSharedPreferences("myAppPrefs", 0);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected List<View> windows() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Application.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /**
     * The newest window holding the view with the given id, or null.
     */
    protected View window(int id) {
        View found = null;
        for (View window : windows()) {
            if (window.findViewById(id) != null) {
                found = window;
            }
        }
        return found;
    }

    /**
     * A toolbox button or other view of the newest window that holds it.
     */
    protected <T extends View> T toolbox(int id) {
        return window(id).findViewById(id);
    }

    protected Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected String windowName(View window) {
        int[] ids = {R.id.drawScreen, R.id.scrollViewVertical, R.id.scrollViewHorizontal, R.id.counterOverlayTextView,
                R.id.timerTextView, R.id.thumbnailImageView, R.id.startButton};
        String[] names = {"overlay", "toolbox (vertical)", "toolbox (horizontal)", "countdown", "recording timer",
                "video thumbnail", "screenshot hint"};
        for (int i = 0; i < ids.length; i++) {
            if (window.findViewById(ids[i]) != null) {
                return names[i];
            }
        }
        return window.toString();
    }

    /**
     * What the notification's action at the given index starts.
     */
    protected static Intent actionIntent(DrawService service, int index) {
        return shadowOf(shadowOf(service).getLastForegroundNotification().actions[index].actionIntent).getSavedIntent();
    }

    protected int screenWidth() {
        return app.getResources().getDisplayMetrics().widthPixels;
    }

    protected int screenHeight() {
        return app.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * A touch from down to up at one raw point, delivered to the view's own dispatch.
     */
    protected static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
        idle();
    }

    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
