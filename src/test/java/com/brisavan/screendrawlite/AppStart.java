/*
 * Runs the app in a single Robolectric pass through AppTest.startApp, closes the first-run
 * tutorial, then draws every visible system-type window onto a light-grey bitmap the size of the
 * screen, at each window's layout x and y. Along the way it prints each window's name, size,
 * position and visibility, then the foreground notification's title, text and action titles. The
 * composite is saved as a PNG. Native graphics mode makes View.draw produce real pixels.
 */
package com.brisavan.screendrawlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the app as the launcher would, doing only the host's part,
 * then prints the windows it shows and the notification's actions, and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        DrawService service = startApp();
        // startApp leaves the tutorial open, so it is closed here and the main looper is idled to
        // let the resulting window changes settle before drawing.
        service.closeTutorial();
        idle();

        Bitmap screen = Bitmap.createBitmap(screenWidth(), screenHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.LTGRAY);
        for (View window : windows()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            // Windows whose type is below FIRST_SYSTEM_WINDOW are application windows and are left
            // out of both the printout and the picture.
            if (params.type < WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) {
                continue;
            }
            System.out.println("window " + windowName(window) + ": " + window.getWidth() + "x" + window.getHeight()
                    + " at " + params.x + "," + params.y + (window.getVisibility() == View.VISIBLE ? ", shown" : ", hidden"));
            if (window.getVisibility() == View.VISIBLE) {
                canvas.save();
                // Each window draws at its own origin, so the canvas is moved to the window's
                // position. save and restore undo the move before the next window is drawn.
                canvas.translate(params.x, params.y);
                window.draw(canvas);
                canvas.restore();
            }
        }

        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (Notification.Action action : notification.actions) {
            System.out.println("notification action: " + action.title);
        }

        // The path is relative to the working directory, and the target folder must already exist,
        // or FileOutputStream throws.
        File file = new File("target/screen.png");
        FileOutputStream output = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 has no effect.
        screen.compress(Bitmap.CompressFormat.PNG, 100, output);
        output.close();
        System.out.println("screen written to " + file.getAbsolutePath());
    }
}
