/*
 * Drives the capture features end to end with the AppTest helpers: it taps toolbox buttons, builds
 * MainActivity from the intent the service started, and plays the system's part by returning a
 * fake MediaProjection as the activity result. takeScreenshot then passes a 320x470 blue frame to
 * saveScreenshot, so every size checked later (the 320 width, the crop result, the PDF image
 * width) comes from that frame. The video test moves the main looper's clock to step through the
 * countdown and the recording timer. It also registers fake metadata for the output file so the
 * thumbnail can load.
 */
package com.brisavan.screendrawlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisavan.screendraw.supportclasses.Memory;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;

/**
 * Screenshot, crop, PDF and video. Robolectric has no screen to capture: the test grants a
 * projection that captures nothing and hands in the frame where the projection would give it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest extends AppTest {

    @Test
    public void screenshotShowsItsHintOnceThenSavesThePngShowsTheDialogAndTheToolbox() {
        startAppAfterTutorial();
        tap(toolbox(R.id.screenshotButton));
        // The first screenshot tap opens the hint window rather than starting a capture, and that
        // window shows the tutorial image.
        View hint = window(R.id.startButton);
        assertEquals(R.drawable.tutorial_en, shadowOf(((ImageView) hint.findViewById(R.id.tutorialImageView)).getDrawable()).getCreatedFromResId());
        hint.findViewById(R.id.startButton).performClick();
        assertNull(window(R.id.startButton));
        assertEquals(View.GONE, window(R.id.scrollViewVertical).getVisibility());

        File file = takeScreenshot(nextStartedActivity());

        // The PNG is written to a folder named "Screen Draw".
        assertEquals(new File(file.getParentFile().getParentFile(), "Screen Draw"), file.getParentFile());
        // The saved PNG keeps the 320-pixel width of the frame passed in.
        assertEquals(320, BitmapFactory.decodeFile(Memory.filePath).getWidth());
        assertEquals(View.VISIBLE, window(R.id.scrollViewVertical).getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.screenshotButtonLayout).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.successAnimationLayout).getVisibility());

        dialog.findViewById(R.id.shareScreenshotButton).performClick();
        Intent share = nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("file://" + Memory.filePath, share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // A second tap goes straight to MainActivity with the "screenshot" extra and no hint
        // window, because the hint appears only once.
        tap(toolbox(R.id.screenshotButton));
        assertTrue(nextStartedActivity().hasExtra("screenshot"));
        assertNull(window(R.id.startButton));
    }

    @Test
    public void notificationScreenshotHidesTheToolboxKeepsTheDrawingAndARefusalBringsItBack() {
        DrawService service = startAppAfterTutorial();
        // Notification action 1 starts MainActivity for a screenshot. The toolbox hides at once,
        // but the drawing overlay stays visible so it will be in the capture.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, actionIntent(service, 1)).setup();
        assertEquals(View.GONE, window(R.id.scrollViewVertical).getVisibility());
        assertEquals(View.VISIBLE, window(R.id.drawScreen).getVisibility());

        Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // Refusing the capture request brings back the toolbox and finishes the activity.
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, window(R.id.scrollViewVertical).getVisibility());
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void cropSavesThePartInTheFrameAndBackLeavesTheFile() {
        startAppAfterTutorial();
        takeScreenshot(new Intent(app, MainActivity.class).putExtra("screenshot", true));
        ShadowDialog.getLatestDialog().findViewById(R.id.cropButton).performClick();
        idle();
        Intent crop = nextStartedActivity();

        ActivityController<ImageActivity> back = Robolectric.buildActivity(ImageActivity.class, crop).setup();
        // Backing out of the crop leaves the file untouched, so it is still 320 pixels wide.
        back.get().onBackPressed();
        assertEquals(320, BitmapFactory.decodeFile(Memory.filePath).getWidth());

        ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, crop).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The crop view and the crop button are the first two children of the content root's first
        // child, so this depends on the order of ImageActivity's views.
        View cropView = ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        View cropButton = ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        // scale is bitmap pixels per view pixel. For a view 640 wide, scale is 0.5 and the
        // 470-pixel image is 940 view pixels tall. If the image is fitted to the width and
        // centered in a view 1000 tall, its bottom edge is at (1000 + 940) / 2 = 970.
        float scale = 320f / cropView.getWidth();
        float right = cropView.getWidth();
        float bottom = (cropView.getHeight() + 470 / scale) / 2;
        // Pressing 5 view pixels inside the image's bottom-right corner and dragging left by 160
        // and up by 100 bitmap pixels (converted to view pixels) shrinks the crop frame from that
        // corner.
        touch(cropView, MotionEvent.ACTION_DOWN, right - 5, bottom - 5);
        touch(cropView, MotionEvent.ACTION_MOVE, right - 5 - 160 / scale, bottom - 5 - 100 / scale);
        cropButton.performClick();

        Bitmap cropped = BitmapFactory.decodeFile(Memory.filePath);
        // 320 - 160 = 160 wide and 470 - 100 = 370 tall, with one pixel of tolerance for the
        // rounding between view and bitmap pixels.
        assertEquals(160, cropped.getWidth(), 1);
        assertEquals(370, cropped.getHeight(), 1);
        // After cropping, the dialog is showing again and the crop activity finishes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pdfExportWritesThePageAtTheChosenSizeAndShares() throws Exception {
        startAppAfterTutorial();
        takeScreenshot(new Intent(app, MainActivity.class).putExtra("screenshot", true));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.pdfButton).performClick();
        ((SeekBar) dialog.findViewById(R.id.pdfSizeSeekBar)).setProgress(4);
        assertEquals("50%", ((TextView) dialog.findViewById(R.id.pdfSizeLabel)).getText().toString());
        dialog.findViewById(R.id.exportPdfButton).performClick();

        // The chosen progress is saved under PDF_SIZE as the raw seek bar value, not as a
        // percentage.
        assertEquals(4, preferences().getInt(DrawService.PDF_SIZE, 0));
        dialog = ShadowDialog.getLatestDialog();
        String name = new File(Memory.filePath).getName().replace(".png", ".pdf");
        assertEquals("Saved in: Screen Draw PDF/" + name,
                ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        dialog.findViewById(R.id.sharePdfButton).performClick();
        Intent share = nextStartedActivity();
        assertEquals("application/pdf", share.getType());
        String path = share.getParcelableExtra(Intent.EXTRA_STREAM).toString().substring(7);
        assertTrue(path.endsWith("Screen Draw PDF/" + name));

        // A one-element array lets the anonymous listener hand its result back to the test.
        final float[] imageWidth = new float[1];
        PdfReader reader = new PdfReader(path);
        new PdfReaderContentParser(reader).processContent(1, new RenderListener() {
            public void renderImage(ImageRenderInfo info) {
                // PDF images are drawn in a unit square, so element 0 of the current
                // transformation matrix is the drawn width in points when the image is not
                // rotated.
                imageWidth[0] = info.getImageCTM().get(0);
            }

            public void beginTextBlock() {
            }

            public void renderText(TextRenderInfo info) {
            }

            public void endTextBlock() {
            }
        });
        // The image is fitted inside half the page in both directions. On a 595x842-point page,
        // 297.5 / 320 ≈ 0.93 and 421 / 470 ≈ 0.896, so scale is 0.896 and the expected width is
        // about 286.7 points.
        float scale = Math.min(reader.getPageSize(1).getWidth() * 0.5f / 320, reader.getPageSize(1).getHeight() * 0.5f / 470);
        assertEquals(320 * scale, imageWidth[0], 0.5);
    }

    @Test
    @Config(instrumentedPackages = "com.brisavan.screendrawlite")
    public void videoCountsDownRecordsWithTheTimerStopsByTapAndOffersItsThumbnail() {
        preferences().edit().putBoolean(DrawService.HAS_SEEN_SCREENSHOT_HINT, true).commit();
        startAppAfterTutorial();
        ImageView videoButton = (ImageView) toolbox(R.id.videoButton);
        tap(videoButton);
        TextView counter = toolbox(R.id.counterOverlayTextView);
        // The countdown shows 3 at once, then each simulated second steps it to 2 and then 1.
        assertEquals("3", counter.getText().toString());
        for (String count : new String[]{"2", "1"}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(count, counter.getText().toString());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One more second ends the countdown and removes its window.
        assertNull(window(R.id.counterOverlayTextView));

        // When the countdown ends, MainActivity is started, and it is built here with that intent
        // so recording can be granted.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, nextStartedActivity()).setup();
        grantProjection(main);
        assertTrue(Memory.isRecording);
        // While recording, the video icon is tinted red with MULTIPLY.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY), videoButton.getDrawable().getColorFilter());
        assertTrue(Memory.videoOutputFile.contains("/Screen Draw/Video_"));
        // Advancing 10.5 seconds rather than 10 keeps the clock past the tenth second, so the
        // label reads "00:10".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        assertEquals("00:10", ((TextView) toolbox(R.id.timerTextView)).getText().toString());

        // The metadata is registered before the stop, so the thumbnail window shown afterwards has
        // a frame to load.
        addThumbnailFrame(Memory.videoOutputFile);
        window(R.id.timerTextView).performClick();
        assertNull(window(R.id.timerTextView));
        Robolectric.buildActivity(MainActivity.class, nextStartedActivity()).setup();
        assertFalse(Memory.isRecording);
        // After the stop, the icon tint returns to ICON_COLOR.
        assertEquals(new PorterDuffColorFilter(Color.parseColor(Memory.ICON_COLOR), PorterDuff.Mode.MULTIPLY), videoButton.getDrawable().getColorFilter());

        // The play button opens a video/mp4 viewer and closes the thumbnail window.
        window(R.id.thumbnailImageView).findViewById(R.id.playImageView).performClick();
        Intent play = nextStartedActivity();
        assertEquals("video/mp4", play.getType());
        assertNull(window(R.id.thumbnailImageView));
    }

    @Test
    public void timerLabelFormatsHours() {
        // 3725000 ms is 3725 s, which is 1 h, 2 min and 5 s, so the hour appears unpadded and
        // minutes and seconds take two digits each.
        assertEquals("1:02:05", startAppAfterTutorial().formatMilliseconds(3725000));
    }

    /**
     * From MainActivity's "screenshot" start to the frame handed in.
     */
    private File takeScreenshot(Intent intent) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        grantProjection(main);
        // The solid blue 320x470 frame is the source of every size the tests assert.
        Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // The fake projection captures nothing, so the frame is passed straight to saveScreenshot.
        main.get().saveScreenshot(frame);
        // The main looper is idled so posted work, such as showing the dialog and the toolbox, has
        // run before the caller asserts.
        idle();
        return new File(Memory.filePath);
    }

    /**
     * The system's part: a projection granted for the capture intent that MainActivity asked for.
     */
    private static void grantProjection(ActivityController<MainActivity> main) {
        final Binder binder = new Binder();
        // A dynamic proxy implements IMediaProjection: asBinder returns the binder above, methods
        // returning boolean get true, and all other methods get null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(CaptureTest.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    }
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        // attachInterface makes the binder's local-interface lookup return the proxy in-process,
        // so no cross-process call is involved.
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // The projection binder is placed under the extra key from which it is read back out of
        // the result data.
        Intent data = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, data);
    }

    /**
     * What the recorded file would hold: a two-second video whose middle frame is the thumbnail.
     */
    private static void addThumbnailFrame(String file) {
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "100");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "160");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // Frame times are in microseconds: 1000000 µs is 1 s, and the bitmap matches the 100x160
        // size registered above.
        ShadowMediaMetadataRetriever.addFrame(file, 1000000, Bitmap.createBitmap(100, 160, Bitmap.Config.ARGB_8888));
    }
}
