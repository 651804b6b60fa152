/*
 * Runs as a foreground service that lays a full-screen drawing overlay and a movable toolbox over
 * other apps as system windows. Touches on toolbox and dialog buttons all reach onTouch, which on
 * release treats an unmoved press as a click and dispatches to drawing, undo, shape, text, color,
 * screenshot, video and visibility actions; free users pass through isActionAllowed before gated
 * ones. Settings persist in SharedPreferences and are mirrored in static Memory fields, which
 * dialogs edit live, save on confirm and restore from the *_OLD copies on Back. Switching draw
 * mode swaps the overlay's layout params between full-screen and wrap-content and rebuilds the
 * notification, whose actions relaunch MainActivity with one boolean extra. Button views,
 * preferences and the canvas are static, so the static helpers need onCreate to have run first.
 */
package com.brisavan.screendrawlite;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.itextpdf.text.DocumentException;
import com.brisavan.Animation.CircleAnimation;
import com.brisavan.Animation.SuccessTickView;
import com.brisavan.screendraw.supportclasses.Circle;
import com.brisavan.screendraw.supportclasses.ColorPicker;
import com.brisavan.screendraw.supportclasses.CustomScrollViewHorizontal;
import com.brisavan.screendraw.supportclasses.CustomScrollViewVertical;
import com.brisavan.screendraw.supportclasses.EventDragShadowBuilder;
import com.brisavan.screendraw.supportclasses.FontUtils;
import com.brisavan.screendraw.supportclasses.Memory;
import com.brisavan.screendraw.supportclasses.PDFGenerator;
import com.brisavan.screendraw.supportclasses.PreferencesService;
import com.brisavan.screendraw.supportclasses.ScreenOptions;
import com.brisavan.screendraw.supportclasses.TextInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Implements every listener the overlay needs, so one instance handles toolbox touches, seek bar
 * changes, the color radio group, the fill checkbox, text edits, label long presses and drags, and
 * message dialog clicks. Handlers tell sources apart by comparing the incoming view or seek bar
 * against the stored fields, so those fields must point at the views currently shown.
 */
public class DrawService extends Service implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener, RadioGroup.OnCheckedChangeListener, View.OnLongClickListener, View.OnDragListener, TextWatcher, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Action run by the OK button of the generic message dialog; showDefaultDialog sets it just
     * before showing, so it always belongs to the most recently opened default dialog.
     */
    private Runnable defaultDialogRunnable;

    /**
     * Every bind returns the same LocalBinder, so all bound clients reach this one service
     * instance and its live overlay state.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * In-process binder; getService is package-private, so only classes in this package can reach
     * the service through it.
     */
    public class LocalBinder extends Binder {
        DrawService getService() {
            return DrawService.this;
        }
    }

    /**
     * Order matters here: preferences must be set before reInitView, because the getters it uses
     * read the static preferences field, and savePreferences also needs drawScreen, which
     * addScreen creates. The tutorial check runs after the windows are attached, since
     * showTutorial updates the overlay window's layout.
     */
    @SuppressLint("NewApi")
	@Override
    public void onCreate() {
    	// Sends one screen-view hit to the app-wide analytics tracker each time the service is
    	// created.
    	Tracker t = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
		t.setScreenName("Screen Draw");
		t.send(new HitBuilders.AppViewBuilder().build());
    	
        Memory.context = getApplicationContext();

        preferencesService = PreferencesService.getInstance();
        
        // Handlers made here bind to the thread running onCreate, which for a service is the main
        // thread, so timer callbacks may touch views.
        timerHandler = new Handler();
        random = new Random();

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // The same SharedPreferences object goes into Memory and into the static field that every
        // static getter and savePreferences overload reads.
        Memory.preferences = preferences = getApplicationContext().getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);

        // Fonts must be registered before any FontUtils.applyFont call in the text dialog or when
        // labels are added.
        FontUtils.initMap(getApplicationContext());
        
        pdfGenerator = new PDFGenerator();

        // Migrate old "black"/"white" icon color values to a hex color
        if (preferences.contains(ICON_COLOR) && 
        		(preferences.getString(ICON_COLOR, BLACK).equals(BLACK) ||
        				preferences.getString(ICON_COLOR, WHITE).equals(WHITE))) {
            SharedPreferences.Editor editor = preferences.edit();
            // "#E6FFFFFF" is white with alpha 0xE6 (230 of 255, about 90 %). Both old values,
            // "black" and "white", end up as this color.
            editor.putString(ICON_COLOR, "#E6FFFFFF");
            editor.commit();
        }

        // ScreenOptions measures the display through the window manager; the dialogs call
        // calculateScreenSizes again before sizing themselves.
        screenOptions = new ScreenOptions(windowManager);

        // Cached sizes clamp toolbox drags and place the record overlay; deactivateDrawScreen
        // refills them from the overlay's size if they are zero or less.
        screenHeight = screenOptions.getScreenHeight();
        screenWidth = screenOptions.getScreenWidth();

        // -1 means no existing label is being edited, so confirming the text dialog adds a new
        // label instead of updating one.
        clickedTextViewId = -1;
        // Text size bar progress plus this offset is the font size in sp: progress 0 gives 10 sp,
        // progress 14 gives 24 sp.
        fontSizeOffset = 10;

        reInitView();
        
		// The flag is written right after showing, so the tutorial does not return on the next
		// start even if the user never closes it.
		if (!preferences.contains(HAS_SEEN_TUTORIAL)) {
            showTutorial();
			saveTutorialSeen();
        }

        // getLong returns 0 when the key is absent, so the installation time is recorded once on
        // the first run and never overwritten.
        if (preferences.getLong(INSTALLATION_DATE, 0) == 0) {
            setInstallationDate();
        }

        // The rating check runs three seconds after start; showRatingDialog itself decides whether
        // an hour has passed since installation.
        handler.postDelayed(ratingRunnable, 3000);

        // With FLAVOR set to "lite" this comparison is false; a build where it equals FLAVOUR_PRO
        // stores the ITAP key and so counts as premium below.
        if (FLAVOR.equals(FLAVOUR_PRO)) {
            savePreferences(ITAP, true);
        }
        
        // Presence of the ITAP key, not its value, marks premium; without it MainActivity is
        // started with the checkPremium extra, and setIsPremium lets callers change the flag
        // later.
        if (preferences.contains(ITAP)) {
            isPremium = true;
        } else {
        	checkPremium();
        }
        
        // isPremium is settled here, so an interstitial is requested only for non-premium users;
        // displayGoogleInterstitial checks the flag again before showing.
        loadGoogleAd();
    }

    /**
     * Builds fresh overlay and toolbox windows, then loads each setting from preferences into
     * Memory, with the current Memory value as fallback. addScreen colors the toolbox with
     * whatever Memory.TOOLBOX_COLOR held before this load, so applyToolboxColor repaints it with
     * the stored value afterwards. Icons are resized and tinted once the loaded sizes and colors
     * are in place, and the notification is rebuilt last.
     */
    private void reInitView() {
        addScreen();
        // Stroke color becomes the target of transparency edits until a dialog switches to another
        // color.
        setStrokeColorActive();

        Memory.STROKE_WIDTH = getStrokeWidth();
        Memory.STROKE_COLOR = getStrokeColorString();
        Memory.TOOLBOX_COLOR = getToolboxColorString();
        Memory.ICON_COLOR = getIconColorString();
        Memory.FONT_SIZE = getFontSize();
        Memory.FONT = getFont();
        Memory.FONT_COLOR = getFontColorString();
        Memory.ICON_SIZE = getIconSize();
        Memory.PDF_SIZE = getPdfSize();

        applyToolboxColor();
        applyIconColor();
        adaptIcons();

        addNotification();
    }    

    /**
     * exit only hides the overlay and toolbox, so their windows are removed here, and the rating
     * check and timer label stop.
     */
    @Override
    public void onDestroy() {
        // Only the toolbox matching the current orientation is attached, so only that one is
        // removed; removing a window that was never added would throw.
        windowManager.removeView(screen);
        windowManager.removeView(isVertical ? toolboxVertical : toolboxHorizontal);

        // Pending callbacks are dropped so they cannot touch removed windows after the service is
        // gone.
        handler.removeCallbacks(ratingRunnable);
        timerHandler.removeCallbacks(updateTimerLabelRunnable);
        super.onDestroy();
    }
    
    /**
     * Rebuilds the foreground notification from scratch; activate and deactivate both call it, so
     * the draw action's label and icon always follow isDrawingActive. Each action targets
     * MainActivity with one boolean extra, and distinct request codes keep the PendingIntents
     * apart, because intents that differ only in extras would otherwise match the same
     * PendingIntent.
     */
    public void addNotification() {
        largeIcon = BitmapFactory.decodeResource(getResources(),
                R.drawable.icon);
        
        int requestCodeShow = 0;
        Intent showIntent = new Intent(this, MainActivity.class);
        showIntent.putExtra("show", true);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code, so
        // each rebuild issues fresh ones carrying the current extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, requestCodeShow, showIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        
        int requestCodeScreenshot = 1;
        Intent screenshotIntent = new Intent(this, MainActivity.class);
        screenshotIntent.putExtra("screenshot", true);
        PendingIntent screenshotPendingIntent = PendingIntent.getActivity(this, requestCodeScreenshot, screenshotIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        
        int requestCodeUndo = 3;
        Intent undoIntent = new Intent(this, MainActivity.class);
        undoIntent.putExtra("undo", true);
        PendingIntent undoPendingIntent = PendingIntent.getActivity(this, requestCodeUndo, undoIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        
        int requestCodeDraw = 4;
        Intent drawIntent = new Intent(this, MainActivity.class);
        drawIntent.putExtra("draw", true);
        PendingIntent drawPendingIntent = PendingIntent.getActivity(this, requestCodeDraw, drawIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        
        mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.iconsmall)
                        .setLargeIcon(largeIcon)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(getResources().getString(R.string.tap))
                        .setContentIntent(contentIntent)
                        .addAction(R.drawable.notificationundo, getResources().getString(R.string.undo), undoPendingIntent)
                        .addAction(R.drawable.notificationcamera, getResources().getString(R.string.screenshotlabel), screenshotPendingIntent)
                        ;
        // Notification priority only exists from API 16, so older versions keep the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBuilder.setPriority(Notification.PRIORITY_MAX);
        }

        // The action shows what a tap will do: deactivate while drawing is on, activate while it
        // is off.
        if (isDrawingActive) {
            mBuilder.addAction(R.drawable.notificationeditnotactive, getResources().getString(R.string.deactivate), drawPendingIntent);
        } else {
            mBuilder.addAction(R.drawable.notificationeditactive, getResources().getString(R.string.activate), drawPendingIntent);
        }
        // A fixed id on every call makes startForeground replace the existing notification instead
        // of posting a second one.
        int notificationId = 999;
        notification = mBuilder.build();
        startForeground(notificationId, notification);
    }

    /**
     * Reloads every toolbox icon at the size derived from Memory.ICON_SIZE, choosing the pencil
     * and eraser variants that match the draw and erase state. Runs on icon size changes, after
     * rotation and on re-init. A new image resource replaces the drawable that carried the tint,
     * so setShapeIcon, applyIconColor and handleEraseIcon run last to tint the new drawables.
     */
    public void adaptIcons() {
        setImageViewSizeAndResourcesWithStringDp(deleteButton, "ic_delete_white_");
        if(isDrawingActive) {
            setImageViewSizeAndResourcesWithStringDp(drawButton, "ic_pencil_white_");
        } else {
            setImageViewSizeAndResourcesWithStringDp(drawButton, "ic_pencil_off_white_");
        }
        setImageViewSizeAndResourcesWithStringDp(exitButton, "ic_window_close_white_");
        setImageViewSizeAndResourcesWithStringDp(helpButton, "ic_help_white_");
        setImageViewSizeAndResourcesWithStringDp(settingsButton, "ic_settings_white_");
        setImageViewSizeAndResourcesWithStringDp(undoButton, "ic_undo_variant_white_");
        setImageViewSizeAndResourcesWithStringDp(redoButton, "ic_redo_variant_white_");
        setImageViewSizeAndResourcesWithStringDp(shapeButton, "ic_point_white_");

        if (Memory.isEraseMode) {
            setImageViewSizeAndResourcesWithStringDp(eraseButton, "ic_eraser_variant_white_");
        } else {
            setImageViewSizeAndResourcesWithStringDp(eraseButton, "ic_eraser_white_");
        }
        setImageViewSizeAndResourcesWithStringDp(textButton, "ic_text_shadow_white_");
        setImageViewSizeAndResourcesWithStringDp(moveButton, "ic_drag_white_");
        setImageViewSizeAndResourcesWithStringDp(hideButton, "ic_eye_off_white_");
        setImageViewSizeAndResourcesWithStringDp(preferencesButton, "ic_preferences_white_");
        setImageViewSizeAndResourcesWithStringDp(rotateButton, "ic_rotate_right_variant_white_");
        setImageViewSizeAndResourcesWithStringDp(screenshotButton, "ic_camera_white_");
        setImageViewSizeAndResourcesWithStringDp(videoButton, "ic_video_white_");
        setShapeIcon();
        applyIconColor();
        handleEraseIcon();
    }

    /**
     * Every icon uses the 48dp resource variant and is then scaled through its layout params, so
     * one image set serves all icon sizes.
     */
    private void setImageViewSizeAndResourcesWithStringDp(ImageView imageView, String resourcesString) {
        setImageFromResourcesStringWithDPExtension(imageView, resourcesString);
        setImageViewSize(imageView, calculateIconSize());
    }

    private void setImageFromResourcesStringWithDPExtension(ImageView imageView, String resourcesString) {
        setImageFromResourcesString(imageView, resourcesString + "48dp");
    }

    /**
     * Size is in pixels; requestLayout makes the changed layout params take effect.
     */
    private void setImageViewSize(ImageView imageView, int size) {
        imageView.getLayoutParams().height = size;
        imageView.getLayoutParams().width = size;
        imageView.requestLayout();
    }

    /**
     * Icon size in pixels is 50 plus 10 per bar step, with no dp conversion: ICON_SIZE 0 gives 50,
     * ICON_SIZE 3 gives 80.
     */
    private int calculateIconSize() {
        return ICON_SIZE_OFFSET + (ICON_SIZE_DELTA * Memory.ICON_SIZE);
    }

    /**
     * Looks the drawable up by name at run time; getIdentifier returns 0 for an unknown name, and
     * then the current image stays.
     */
    private void setImageFromResourcesString(ImageView imageView, String resourcesString) {
        int drawableResourceId = getApplicationContext().getResources().getIdentifier(resourcesString, "drawable", getPackageName());
        if (drawableResourceId > 0) {
            imageView.setImageResource(drawableResourceId);
        }
    }

    /**
     * Each shape constant doubles as the drawable prefix, so "circle" loads circle_white_48dp. A
     * stored shape outside the five constants matches no case and leaves the icon unchanged. The
     * tint is reapplied at the end because the new image resource is a different drawable object
     * than the one tinted before.
     */
    public void setShapeIcon() {
        if (preferences.contains(SHAPE)) {
            String savedShape = getSelectedShape();

            // Copies the draw button's size instead of recomputing it; there is no requestLayout
            // here, so the change shows at the next layout pass.
            setImageViewSizeSameAsOthers(shapeButton);

            switch (savedShape) {
                case POINT:
                    setImageFromResourcesString(shapeButton, POINT + "_white_48dp");
                    break;
                case LINE:
                    setImageFromResourcesString(shapeButton, LINE + "_white_48dp");
                    break;
                case CIRCLE:
                    setImageFromResourcesString(shapeButton, CIRCLE + "_white_48dp");
                    break;
                case RECTANGLE:
                    setImageFromResourcesString(shapeButton, RECTANGLE + "_white_48dp");
                    break;
                case ELLIPSE:
                    setImageFromResourcesString(shapeButton, ELLIPSE + "_white_48dp");
                    break;
            }
        } else {
            setImageFromResourcesString(shapeButton, POINT + "_white_48dp");
        }

        shapeButton.getDrawable().setColorFilter(Color.parseColor(Memory.ICON_COLOR),
                PorterDuff.Mode.MULTIPLY);
    }
    
    /**
     * Static so the static icon helpers can use it; returns POINT when no shape was ever saved.
     */
    public static String getSelectedShape() {
        return preferences.getString(SHAPE, POINT);
    }

    public void setImageViewSizeSameAsOthers(ImageView imageView) {
        imageView.getLayoutParams().height = drawButton.getLayoutParams().height;
        imageView.getLayoutParams().width = drawButton.getLayoutParams().width;
    }

    /**
     * Inflates the overlay and both toolbox layouts, wires their listeners and attaches the
     * overlay full-screen plus the vertical toolbox at the top-left. isVertical and
     * isDrawingActive are forced to true, so every re-init starts vertical with drawing on. The
     * handler and the label list are replaced on each call, so labels from an earlier overlay are
     * no longer tracked.
     */
    public void addScreen() {
        // A new handler on each call; later posts through runOnUiThread go to whichever handler is
        // current.
        handler = new Handler();
        screen = (RelativeLayout) LayoutInflater.
                from(getApplicationContext()).inflate(R.layout.overlay, null);

        // Drag events over the overlay reach onDrag, which tracks where a dragged label is and
        // places it on drop.
        screen.setOnDragListener(this);
        toolboxVertical = (RelativeLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.toolboxvertical, null);

        toolboxHorizontal = (RelativeLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.toolboxhorizontal, null);

        // Both toolbox roots are published in static fields and in Memory so the static color
        // helpers can repaint them.
        toolboxLayoutVertical = toolboxVertical.findViewById(R.id.toolboxLayout);
        Memory.toolboxLayoutVertical = toolboxLayoutVertical;

        toolboxLayoutHorizontal = toolboxHorizontal.findViewById(R.id.toolboxLayout);
        Memory.toolboxLayoutHorizontal = toolboxLayoutHorizontal;

        // The toolbox background must be a GradientDrawable for this cast; its fill takes the
        // current Memory.TOOLBOX_COLOR.
        GradientDrawable backgroundShapeVertical = (GradientDrawable) Memory.toolboxLayoutVertical.getBackground();
        backgroundShapeVertical.setColor(Color.parseColor(Memory.TOOLBOX_COLOR));

        GradientDrawable backgroundShapeHorizontal = (GradientDrawable) Memory.toolboxLayoutHorizontal.getBackground();
        backgroundShapeHorizontal.setColor(Color.parseColor(Memory.TOOLBOX_COLOR));

        // Kept so the move button can lock scrolling while the toolbox is dragged and release it
        // afterwards.
        scrollViewHorizontal = (CustomScrollViewHorizontal) toolboxHorizontal.findViewById(R.id.scrollViewHorizontal);
        scrollViewVertical = (CustomScrollViewVertical) toolboxVertical.findViewById(R.id.scrollViewVertical);

        // Touches on the tutorial go through onTouch; an unmoved release there closes the tutorial
        // through the tutorialView.isShown check.
        tutorialView = (LinearLayout) screen.findViewById(R.id.tutorialView);
        tutorialView.setOnTouchListener(this);

        tutorialClickLayout = (LinearLayout) screen.findViewById(R.id.tutorialClickLayout);
        tutorialClickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTutorial();
            }
        });

        // Drop target for deleting a label; it stays hidden until a long press on a label starts a
        // drag.
        deleteTextLayout = (LinearLayout) screen.findViewById(R.id.deleteTextLayout);
        deleteTextLayout.setOnDragListener(new DeleteTextViewOnDrag());

        textViews = new ArrayList<>();
        drawScreen = (CanvasView) screen.findViewById(R.id.drawScreen);

        // Button fields are bound from the vertical toolbox because addScreen always starts
        // vertical.
        initVerticalButtons();

        // TYPE_PHONE places the overlay above other apps, and FLAG_NOT_FOCUSABLE leaves key input
        // to the app beneath; being full-screen, the overlay still receives every touch.
        // TRANSLUCENT keeps the canvas see-through.
        screenParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        screenParams.gravity = Gravity.TOP | Gravity.LEFT;
        screenParams.x = 0;
        screenParams.y = 0;

        // The toolbox wraps its content, so its window only covers the button strip and touches
        // elsewhere pass through.
        toolboxParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        toolboxParams.gravity = Gravity.TOP | Gravity.LEFT;
        toolboxParams.x = 0;
        toolboxParams.y = 0;

        isDrawingActive = true;
        isVertical = true;

        // The overlay is added first and the toolbox after it, so the toolbox window is stacked
        // above the overlay.
        windowManager.addView(screen, screenParams);

        if (isVertical) {
            windowManager.addView(toolboxVertical, toolboxParams);
        } else {
            windowManager.addView(toolboxHorizontal, toolboxParams);
        }
        
        // activateDrawScreen uses updateViewLayout, not addView, so both windows must already be
        // attached; it also builds the first notification.
        activateDrawScreen();
        drawScreen.updateDrawData();
    }

    /**
     * The radio choice switches the color the picker and transparency bar edit between toolbox
     * background and icons. Both controls reload from the chosen Memory color so the next edit
     * starts from that color, not the previous target's.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.radioToolbox) {
            setToolboxColorActive();

            strokeTransparencyBar.setProgress(Memory.getIntTransparencyFromColor(Memory.TOOLBOX_COLOR));
            strokeTransparencyBar.invalidate();

            colorPicker.setColor(Color.parseColor(Memory.TOOLBOX_COLOR));
            colorPicker.invalidate();
        } else if (checkedId == R.id.radioIcon) {
            setIconColorActive();

            strokeTransparencyBar.setProgress(Memory.getIntTransparencyFromColor(Memory.ICON_COLOR));
            strokeTransparencyBar.invalidate();

            colorPicker.setColor(Color.parseColor(Memory.ICON_COLOR));
            colorPicker.invalidate();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the shape dialog's fill checkbox is handled; the value is stored immediately, not
        // on confirm.
        if (buttonView == fillCheckBox) {
            savePreferences(FILL_SHAPE, isChecked);
        }
    }

    /**
     * Touch point inside a label at ACTION_DOWN, in the label's own coordinates; used as the drag
     * shadow's touch point and subtracted on drop so the label lands under the finger rather than
     * by its corner.
     */
    private float dragTouchX;
    private float dragTouchY;

    /**
     * Shared touch handler for toolbox buttons, dialog buttons, the tutorial and labels. A release
     * counts as a click only if the toolbox position did not change since ACTION_DOWN; otherwise
     * it ends a move. Only the move button drags the toolbox, and only while drawing is off.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // For a label, down returns false so the label's own long-press handling can start
                // a drag; the toolbox start position is not recorded in that case.
                if (textViews.size() > 0 && view instanceof TextView) {
                    dragTouchX = event.getX();
                    dragTouchY = event.getY();

                    return false;
                }

                // Toolbox position and raw screen touch point are captured at down; ACTION_MOVE
                // adds the finger's raw offset to them.
                initialX = toolboxParams.x;
                initialY = toolboxParams.y;

                initialTouchX = event.getRawX();
                initialTouchY = event.getRawY();

                return true;
            case MotionEvent.ACTION_UP:
                // Re-reads the ITAP key on each release, so a premium flag stored elsewhere
                // unlocks features without restarting the service.
                if (preferences.contains(ITAP)) {
                    isPremium = true;
                }

                int x = toolboxParams.x;
                int y = toolboxParams.y;

                // Only treat as a click if the toolbox was not moved
                if (x == initialX && y == initialY) {
                    if (tutorialView.isShown()) {
                        closeTutorial();
                    }

                    if (view == drawButton) {
                        // Counts only presses that turn drawing off; deactivateDrawScreen uses
                        // this count to decide whether an interstitial shows.
                        if (isDrawingActive) {
                            Memory.clickCount++;
                        }

                        changeDrawMode();
                    }

                    if (view == helpButton) {
                        showTutorial();
                    }

                    if (view == undoButton) {
                        undo();
                    }

                    if (view == redoButton) {
                        drawScreen.redo();
                    }

                    if (view == shapeButton) {
                        // Gated actions run while free uses remain or the user is premium.
                        // isActionAllowed is the left operand, so it is always evaluated and
                        // increments the stored count while that count is at most 8, premium or
                        // not.
                        if (isActionAllowed() || isPremium) {
                            pickShape();
                        } else {
                            purchasePremium();
                        }
                    }

                    if (view == eraseButton) {
                        if (isActionAllowed() || isPremium) {
                            Memory.isEraseMode = !Memory.isEraseMode;
                            handleEraseIcon();
                        } else {
                            purchasePremium();
                        }

                    }

                    if (view == textButton) {
                        if (isActionAllowed() || isPremium) {
                            addText();
                        } else {
                            purchasePremium();
                        }
                    }

                    if (view == screenshotButton) {
                        if (isActionAllowed() || isPremium) {
                            // Until the screenshot hint has been seen, the first tap turns drawing
                            // off and shows the hint instead; the hint's Start button then
                            // performs the action.
                            if (!preferences.contains(HAS_SEEN_SCREENSHOT_HINT)) {
                                deactivateDrawScreen();
                                showScreenshotHint(false);
                            } else {
                                takeScreenshot();
                            }
                        } else {
                            purchasePremium();
                        }
                    }

                    if (view == videoButton) {
                        if (isActionAllowed() || isPremium) {
                            if (!preferences.contains(HAS_SEEN_SCREENSHOT_HINT)) {
                                deactivateDrawScreen();
                                showScreenshotHint(true);
                            } else {
                                enableDisableVideoRecording();
                            }
                        } else {
                            purchasePremium();
                        }
                    }

                    if (view == deleteButton) {
                        // Labels are removed before the canvas is cleared, so one tap wipes both
                        // text and strokes.
                        deleteAllTextViews();
                        drawScreen.clear();
                    }

                    if (view == settingsButton) {
                        if (isActionAllowed() || isPremium) {
                            pickColor();
                        } else {
                            purchasePremium();
                        }
                    }

                    if (view == exitButton) {
                        exit();
                    }

                    if (view == hideButton) {
                        if (isActionAllowed() || isPremium) {
                            if (!preferences.contains(HAS_SEEN_HIDE_HINT)) {
                                showHideHint();
                            } else {
                                hideToNotificationBar();
                            }
                        } else {
                            purchasePremium();
                        }
                    }

                    // Drawing is turned off first, so hideToNotificationBar hides the overlay as
                    // well as the toolbox; NEW_TASK is required to start an activity from a
                    // service context.
                    if (view == preferencesButton) {
                        deactivateDrawScreen();

                        hideToNotificationBar();

                        Intent dialogIntent = new Intent(getApplicationContext(), PreferencesListActivity.class);
                        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(dialogIntent);
                    }

                    // Confirm in the color dialog: the dialog closes and the Memory values that
                    // were edited live are persisted.
                    if (view == pickColorButton) {
                        dialog.dismiss();
                        pickColorAction();
                    }

                    if (view == rotateButton) {
                        if (isActionAllowed() || isPremium) {
                            if (isVertical) {
                                rotateHorizontal();
                            } else {
                                rotateVertical();
                            }
                        } else {
                            purchasePremium();
                        }
                    }

                    if (view == strokeButton) {
                        showStrokeSettings();
                    }

                    if (view == toolboxButton) {
                        showToolboxSettings();
                    }

                    // Confirming the text dialog either updates the label chosen for editing, when
                    // clickedTextViewId is set, or adds a new centered label. Empty text keeps the
                    // dialog open and shows a toast.
                    if (view == pickTextButton) {
                        if (editText.getText().toString().length() > 0) {
                            skipClick = true;
                            String text = editText.getText().toString();
                            int fontSize = Memory.FONT_SIZE;
                            int color = Color.parseColor(Memory.FONT_COLOR);
                            // Rotation bar progress is centered on 180: progress 180 gives 0
                            // degrees, progress 90 gives -90.
                            int rotation = rotationSeekBar.getProgress() - 180;
                            String font = Memory.FONT;

                            if (clickedTextViewId >= 0) {
                                textViews.get(clickedTextViewId).setText(text);
                                textViews.get(clickedTextViewId).setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                                textViews.get(clickedTextViewId).setTextColor(color);
                                textViews.get(clickedTextViewId).setRotation(rotation);
                                FontUtils.applyFont(getApplicationContext(), textViews.get(clickedTextViewId), font);
                                // The tag is rebuilt with the same index, so later edits and drags
                                // still find this label in textViews and know its new font.
                                textViews.get(clickedTextViewId).setTag(new TextInfo(clickedTextViewId, font));
                                clickedTextViewId = -1;
                            } else {
                                addTextView(text, fontSize, color, rotation, false, Memory.FONT);

                                // Only new labels update the stored defaults. The color is saved
                                // as #RRGGBB with alpha masked off, so 0xFF336699 becomes
                                // "#336699".
                                savePreferences(FONT_COLOR, String.format("#%06X", (0xFFFFFF & color)));
                                savePreferences(FONT_SIZE, fontSize);
                                savePreferences(FONT, font);
                            }

                            dialog.dismiss();

                            if (!preferences.contains(HAS_SEEN_TEXT_HINT)) {
                                showTextHint();
                            }

                            // Turns drawing back on when it was off, so the overlay showing the
                            // new label is visible.
                            if (!isDrawingActive) {
                                activateDrawScreen();
                            }

                            drawScreen.updateDrawData();
                        } else {
                            showToast(getResources().getString(R.string.enterText));
                        }
                    }

                    if (view == pointButton) {
                        saveShape(POINT);
                        selectSavedShape();
                        pickShapeAction();
                    }

                    if (view == lineButton) {
                        saveShape(LINE);
                        selectSavedShape();
                        pickShapeAction();
                    }

                    if (view == rectangleButton) {
                        saveShape(RECTANGLE);
                        selectSavedShape();
                        pickShapeAction();
                    }

                    if (view == circleButton) {
                        saveShape(CIRCLE);
                        selectSavedShape();
                        pickShapeAction();
                    }

                    if (view == ellipseButton) {
                        saveShape(ELLIPSE);
                        selectSavedShape();
                        pickShapeAction();
                    }

                    if (view == pickShapeButton) {
                        dialog.dismiss();
                        pickShapeAction();
                    }

                    // Tapping a tagged label opens the text dialog prefilled for it. isOnClick
                    // makes the next long press on a label only reset the flag instead of starting
                    // a drag.
                    if (view instanceof TextView) {
                        if (view.getTag() != null && !skipClick) {
                            isOnClick = true;

                            clickedTextViewId = getIdForTextView(view);

                            addText();
                        } else {
                            skipClick = false;
                        }
                    }
                } else {
                    // The toolbox moved, so this release ends a drag: scrolling returns and the
                    // next drag may vibrate again.
                    scrollViewHorizontal.setScrollingEnabled(true);
                    scrollViewVertical.setScrollingEnabled(true);
                    isVibrating = false;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // While drawing is on the overlay fills the screen, so the move button only shows
                // the move message instead of dragging.
                if (view == moveButton) {
                    if (!isDrawingActive) {
                        scrollViewHorizontal.setScrollingEnabled(false);
                        scrollViewVertical.setScrollingEnabled(false);

                        // Vibrates once per drag; isVibrating is cleared on the release that ends
                        // the drag.
                        if (!isVibrating) {
                            if (vibrator.hasVibrator()) {
                                vibrator.vibrate(100);
                            }

                            isVibrating = true;
                        }

                        // New position is the start position plus the finger's raw offset: toolbox
                        // at x 100, finger down at raw x 300 and now at 340, gives newX 140.
                        newX = initialX + (int) (event.getRawX() - initialTouchX);
                        newY = initialY + (int) (event.getRawY() - initialTouchY);

                        toolboxParams.x = newX;
                        toolboxParams.y = newY;

                        // Clamps the left edge first, then right, top and bottom. newX and newY
                        // are kept in step with the params because activateDrawScreen and
                        // deactivateDrawScreen rebuild the toolbox position from them.
                        if (newX < 0) {
                            toolboxParams.x = 0;
                            newX = 0;
                        }

                        // Keep the toolbox within the screen bounds
                        if (isVertical) {
                            // Right limit is the screen width minus the toolbox width: with width
                            // 1080 and a 120-pixel toolbox, x is capped at 960.
                            if (newX > (screenWidth - toolboxVertical.getWidth())) {
                                toolboxParams.x = screenWidth - toolboxVertical.getWidth();
                                newX = screenWidth - toolboxVertical.getWidth();
                            }

                            if (newY < 0) {
                                toolboxParams.y = 0;
                                newY = 0;
                            }

                            if (newY > (screenHeight - toolboxVertical.getHeight())) {
                                toolboxParams.y = screenHeight - toolboxVertical.getHeight();
                                newY = screenHeight - toolboxVertical.getHeight();
                            }

                            windowManager.updateViewLayout(toolboxVertical, toolboxParams);
                        } else {
                            if (newX > (screenWidth - toolboxHorizontal.getWidth())) {
                                toolboxParams.x = screenWidth - toolboxHorizontal.getWidth();
                                newX = screenWidth - toolboxHorizontal.getWidth();
                            }

                            if (newY < 0) {
                                toolboxParams.y = 0;
                                newY = 0;
                            }

                            if (newY > (screenHeight - toolboxHorizontal.getHeight())) {
                                toolboxParams.y = screenHeight - toolboxHorizontal.getHeight();
                                newY = screenHeight - toolboxHorizontal.getHeight();
                            }

                            windowManager.updateViewLayout(toolboxHorizontal, toolboxParams);
                        }
                    } else {
                        // A new toast is made only when none is showing, so a stream of move
                        // events does not queue up toasts.
                        if (toast == null || !toast.getView().isShown()) {
                            toast = Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.movemessage), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                }

                return true;
        }
        return false;
    }

    /**
     * The tag's id is the label's index in textViews; a null tag throws, as does a tag that is not
     * a TextInfo.
     */
    private int getIdForTextView(View view) {
        TextInfo textInfo = (TextInfo) view.getTag();

        return textInfo.getId();
    }

    private String getFontForTextView(View view) {
        TextInfo textInfo = (TextInfo) view.getTag();

        return textInfo.getFont();
    }

    /**
     * Handles the buttons of the shared message dialog, wired with setOnClickListener when their
     * section is shown; buttons are told apart by resource id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.okButton:
                // Runs the caller's action before dismissing, such as marking a hint as seen.
                defaultDialogRunnable.run();
                dialog.dismiss();
                break;
            case R.id.yesButton:
                // Drawing is turned off before the store page for this package opens, so the
                // full-screen overlay does not cover it.
                if (isDrawingActive) {
                    deactivateDrawScreen();
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                dialog.dismiss();
                break;
            case R.id.noButton:
                dialog.dismiss();
                break;
            case R.id.cancelPdfButton:
            	dialog.dismiss();
            	break;
            case R.id.cancelScreenshotButton:
            	dialog.dismiss();
            	break;
            case R.id.shareScreenshotButton:
            	dialog.dismiss();
            	share(Memory.filePath);
            	break;   
            case R.id.cropButton:
            	// Dismissing and hiding are posted to the handler, so they run after
            	// startCropActivity has already been called in this same click.
            	runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
		            	hideToNotificationBar();
					}
				});
            	startCropActivity();
            	break;
            case R.id.pdfButton:
                showPdfExportDialog();
                break;
            case R.id.cancelPdfExportButton:
            	// Cancel restores the size remembered when the export dialog opened; the bar's
            	// live edits are discarded.
            	Memory.PDF_SIZE = Memory.PDF_SIZE_OLD;
            	dialog.dismiss();
            	break;
            case R.id.exportPdfButton:
            	// The chosen size is stored before exporting, so it is kept even if the export
            	// fails.
            	savePreferences(PDF_SIZE, Memory.PDF_SIZE);
            	dialog.dismiss();
            	
            	try {
					// On success the returned path is kept for the saved dialog's share button. An
					// IOException shows an error toast; a DocumentException is only logged and no
					// dialog follows.
					pdfSaveLocation = pdfGenerator.imageToPdf();
					showPdfSavedDialog();
				} catch (IOException e) {
					e.printStackTrace();
					showToast(getString(R.string.errorPdf));
				} catch (DocumentException e) {
					e.printStackTrace();
				}
            	break;
            case R.id.sharePdfButton:
            	dialog.dismiss();
            	share(pdfSaveLocation);
            	break;
        }
    }
    
    public void startCropActivity() {
    	Intent dialogIntent = new Intent(getApplicationContext(), ImageActivity.class);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(dialogIntent);
    }

    /**
     * Tear-down runs in order: labels and strokes are cleared, the windows hidden, the running
     * flag cleared and the tile refreshed, then Memory.unbind, and finally the notification
     * removed and the service stopped. The windows stay attached until onDestroy removes them.
     */
    public void exit() {
        deleteAllTextViews();
        drawScreen.clear();

        screen.setVisibility(View.GONE);

        if (isVertical) {
            toolboxVertical.setVisibility(View.GONE);
        } else {
            toolboxHorizontal.setVisibility(View.GONE);
        }

        Memory.isServiceRunning = false;
        updateTile();

        Memory.unbind();

        stopForeground(true);

        stopSelf();
    }

    /**
     * Quick settings tiles exist from API 24; requestListeningState asks the system to bind the
     * tile service so the tile can update its state.
     */
    public void updateTile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            QuickSettingsService.requestListeningState(
                getApplicationContext(),
                new ComponentName(
                    getApplication(),
                    QuickSettingsService.class
                )
            );
        }
    }

    /**
     * Shows the current toolbox and restores the overlay only while drawing is on; with drawing
     * off the overlay stays as it is.
     */
    public void showToolbarAndDrawScreen() {
        if (isDrawingActive) {
            activateDrawScreen();
        }

        if (isVertical) {
            toolboxVertical.setVisibility(View.VISIBLE);
        } else {
            toolboxHorizontal.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Persists the five values the color dialog edits in Memory, restores draw mode and buttons,
     * and makes stroke color the active target again. Each savePreferences call also refreshes the
     * canvas's draw data.
     */
    private void pickColorAction() {
        savePreferences(ICON_COLOR, Memory.ICON_COLOR);
        savePreferences(TOOLBOX_COLOR, Memory.TOOLBOX_COLOR);
        savePreferences(STROKE_COLOR, Memory.STROKE_COLOR);

        savePreferences(STROKE_WIDTH, Memory.STROKE_WIDTH);
        savePreferences(ICON_SIZE, Memory.ICON_SIZE);
        keepDrawMode();
        activateButtons();
        setStrokeColorActive();
        drawScreen.updateDrawData();
    }

    /**
     * Updates the toolbox shape icon and clears highlights from unselected shapes in the dialog
     * before redrawing with the new shape.
     */
    private void pickShapeAction() {
        setShapeIcon();
        resetUnselectedShapeIcons();

        // Points and lines cannot be filled
        if (preferences.getString(SHAPE, POINT).equals(LINE) || preferences.getString(SHAPE, POINT).equals(POINT)) {
            savePreferences(FILL_SHAPE, false);
        }

        drawScreen.updateDrawData();
    }

    /**
     * Re-applies the current mode without toggling it; used after dialogs, rotation and the
     * tutorial. Re-applying the off mode also rebuilds the notification and re-runs the
     * interstitial check.
     */
    private void keepDrawMode() {
        if (isDrawingActive) {
            activateDrawScreen();
        } else {
            deactivateDrawScreen();
        }
    }

    /**
     * Index into textViews of the label being dragged; set on long press and set to -1 after a
     * drop on the delete area.
     */
    private int draggedId;

    /**
     * A long press starts a platform drag with the label as local state, hides the label and shows
     * the delete area. Returns true to consume the long press.
     */
    @Override
    public boolean onLongClick(View v) {
        if (!isOnClick) {
            vibrator.vibrate(50);

            draggedId = getIdForTextView(v);

            // Empty clip data is enough because the drop handlers find the label through
            // draggedId.
            ClipData data = ClipData.newPlainText("", "");
            EventDragShadowBuilder shadowBuilder = new EventDragShadowBuilder(v, (int) dragTouchX, (int) dragTouchY);
            v.startDrag(data, shadowBuilder, v, 0);
            unhighlightDeleteTextLayout();
            deleteTextLayout.setVisibility(View.VISIBLE);
            v.setVisibility(View.GONE);
        } else {
            isOnClick = false;
        }
        return true;
    }

    private int dragX;
    private int dragY;

    /**
     * DRAG_LOCATION keeps the last finger position; drop and drag end place the label there,
     * offset by where it was grabbed, and show it again. Finger at 500,800 on a label grabbed
     * 40,20 from its corner puts the label at 460,780. DRAG_ENDED also arrives after a delete-area
     * drop has set draggedId to -1; the resulting index exception is caught and logged.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DROP: {
                textViews.get(draggedId).setX(dragX - dragTouchX);
                textViews.get(draggedId).setY(dragY - dragTouchY);
                textViews.get(draggedId).setVisibility(View.VISIBLE);
                deleteTextLayout.setVisibility(View.GONE);
                break;
            }
            case DragEvent.ACTION_DRAG_ENDED: {
                try {
                    textViews.get(draggedId).setX(dragX - dragTouchX);
                    textViews.get(draggedId).setY(dragY - dragTouchY);
                    textViews.get(draggedId).setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case DragEvent.ACTION_DRAG_LOCATION:
                dragX = (int) event.getX();
                dragY = (int) event.getY();
                break;
        }
        return true;
    }

    /**
     * A drop here removes the label's view from the overlay but leaves its entry in textViews, so
     * the indices stored in other labels' tags stay valid.
     */
    private class DeleteTextViewOnDrag implements View.OnDragListener {
        @Override
        public boolean onDrag(View view, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    highlightDeleteTextLayout();

                    break;
                case DragEvent.ACTION_DROP: {
                    screen.removeView(textViews.get(draggedId));
                    draggedId = -1;

                    deleteTextLayout.setVisibility(View.GONE);
                    break;
                }
                case DragEvent.ACTION_DRAG_EXITED:

                    unhighlightDeleteTextLayout();
                    break;
            }
            return true;
        }
    }

    /**
     * These four setters keep the Memory color flags mutually exclusive, exactly one true after
     * each call; onProgressChanged reads them to decide what the transparency bar recolors, and
     * onConfigurationChanged reads isFontColor to decide which dialog to rebuild.
     */
    public void setStrokeColorActive() {
        Memory.isStrokeColor = true;
        Memory.isToolboxColor = false;
        Memory.isIconColor = false;
        Memory.isFontColor = false;
    }

    public void setToolboxColorActive() {
        Memory.isStrokeColor = false;
        Memory.isToolboxColor = true;
        Memory.isIconColor = false;
        Memory.isFontColor = false;
    }

    public void setIconColorActive() {
        Memory.isStrokeColor = false;
        Memory.isToolboxColor = false;
        Memory.isIconColor = true;
        Memory.isFontColor = false;
    }

    public void setFontColorActive() {
        Memory.isStrokeColor = false;
        Memory.isToolboxColor = false;
        Memory.isIconColor = false;
        Memory.isFontColor = true;
    }

    /**
     * Picks the eraser icon variant for the current mode, then tints it, because the icon resource
     * was just replaced.
     */
    public void handleEraseIcon() {
    	if (Memory.isEraseMode) {
            activateEraseIcon();
        } else {
            deactivateEraseIcon();
        }
    	
    	applyIconColorOnIcon(eraseButton);
    }

    public void activateEraseIcon() {
        setImageFromResourcesStringWithDPExtension(eraseButton, "ic_eraser_variant_white_");
    }

    public void deactivateEraseIcon() {
        setImageFromResourcesStringWithDPExtension(eraseButton, "ic_eraser_white_");
    }

    /**
     * Below API 21 only a toast is shown. Otherwise the toolbox is hidden, the overlay too when
     * drawing is off, the capture is flagged as coming from the toolbox, and MainActivity starts
     * with the screenshot extra; showWithDeactivatedScreen clears the flag.
     */
    public void takeScreenshot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            hideToNotificationBar();
            isToolboxScreenshotClicked = true;
            startActivity("screenshot");
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.api21Required), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * NEW_TASK is needed because the activity is started from a service context.
     */
    private Intent createIntent(String extra) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(extra, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    private void startActivity(String extra) {
        startActivity(createIntent(extra));
    }

    /**
     * Toggles by Memory.isRecording. Stopping clears the timer, removes the record overlay and
     * starts MainActivity with the video extra again; starting hides the toolbox and runs the
     * countdown, whose end starts capture. Below API 21 only a toast is shown.
     */
    private void enableDisableVideoRecording() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Memory.isRecording) {
                stopTimer();
                windowManager.removeView(recordOverlay);
                startActivity("video");
            } else {
                hideToNotificationBar();
                addCounterOverlay();
            }
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.api21Required), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds a small window at the right edge, vertically centered, that shows elapsed time and
     * stops recording when tapped. On a 1080 x 1920 screen at density 3, 50 dp is 150 px, so x is
     * 930 and y is 960 minus 75, 885.
     */
    public void addRecordOverlay() {
        recordOverlay = (RelativeLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.record_overlay, null);

        timerTextView = (TextView) recordOverlay.findViewById(R.id.timerTextView);

        recordOverlay.setOnClickListener((view) -> {
            enableDisableVideoRecording();
        });

        recordScreenParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        recordScreenParams.gravity = Gravity.TOP | Gravity.LEFT;

        int overlaySize = Math.round(dpToPixel(50));
        recordScreenParams.x = screenWidth - overlaySize;
        recordScreenParams.y = (screenHeight / 2) - (overlaySize / 2);

        windowManager.addView(recordOverlay, recordScreenParams);

        windowManager.updateViewLayout(recordOverlay, recordScreenParams);
    }

    private float dpToPixel(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getApplicationContext().getResources().getDisplayMetrics());
    }

    /**
     * Countdown value shown before recording; starts at 3 and the posted runnable lowers it once
     * per second.
     */
    private RelativeLayout counterOverlay;
    private TextView timerTextView;
    private int counter;

    /**
     * Wall-clock start of the recording; the timer label always shows now minus this value.
     */
    private long videoStartTime;

    /**
     * The record overlay must exist before startTimer, which writes into its timer text view.
     */
    private void startVideoCapturing() {
        addRecordOverlay();
        startTimer();
        startActivity("video");
    }

    /**
     * Clears the label and removes the pending update; the record overlay itself is removed by the
     * caller.
     */
    private void stopTimer() {
        timerTextView.setText("");
        timerHandler.removeCallbacks(updateTimerLabelRunnable);
    }

    /**
     * Shows 00:00 at once; later updates measure from the wall-clock start, so handler delays do
     * not add up in the shown time.
     */
    private void startTimer() {
        updateTimerLabel(0);
        videoStartTime = System.currentTimeMillis();
        timerHandler.postDelayed(updateTimerLabelRunnable, TIMER_DELAY_MILLIS);
    }

    private void updateTimerLabel(long time) {
        timerTextView.setText(formatMilliseconds(time));
    }

    /**
     * Splits milliseconds into hours, minutes and seconds. 3,725,000 ms is 3725 s: 1 hour, 2
     * minutes, 5 seconds; %2d pads the hour to " 1" and trim gives "1:02:05". Under an hour,
     * 65,000 ms gives "01:05".
     */
    public String formatMilliseconds(long milliseconds) {
        long seconds = milliseconds/1000;

        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;

        if (hours > 0) {
            return String.format("%2d:%02d:%02d", hours, minutes, seconds).trim();
        }

        return String.format("%02d:%02d", minutes, seconds).trim();
    }

    /**
     * Shows a full-screen 3, 2, 1 countdown in the icon color, then removes it and starts capture.
     * The handler and runnable are local, so no other method holds a reference to cancel the
     * countdown.
     */
    public void addCounterOverlay() {
        counter = 3;

        Handler counterHandler = new Handler();

        counterOverlay = (RelativeLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.counter_overlay, null);

        TextView counterOverlayTextView = (TextView) counterOverlay.findViewById(R.id.counterOverlayTextView);

        counterOverlayTextView.setTextColor (Color.parseColor(Memory.ICON_COLOR));

        counterOverlayTextView.setText("" + counter);

        WindowManager.LayoutParams counterScreenParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        counterScreenParams.gravity = Gravity.CENTER;

        windowManager.addView(counterOverlay, counterScreenParams);

        windowManager.updateViewLayout(counterOverlay, counterScreenParams);

        // Count down once per second, then start recording
        counterHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Trace: at 1 s counter 3 becomes 2, at 2 s it becomes 1, at 3 s the else branch
                // runs, so capture starts three seconds after the call.
                if (counter > 1) {
                    counter--;

                    counterOverlayTextView.setText("" + counter);

                    counterHandler.postDelayed(this, 1000);
                } else {
                    windowManager.removeView(counterOverlay);

                    startVideoCapturing();
                }
            }
        }, 1000);
    }

    /**
     * Static so other classes can retint the toolbox after Memory.ICON_COLOR changes. MULTIPLY on
     * the white icons yields the icon color itself. The video icon goes through setVideoIconColor,
     * which keeps it red while recording.
     */
    public static void applyIconColor() {
        applyIconColorOnIcon(drawButton);
        applyIconColorOnIcon(helpButton);
        applyIconColorOnIcon(undoButton);
        applyIconColorOnIcon(redoButton);
        applyIconColorOnIcon(deleteButton);
        applyIconColorOnIcon(exitButton);
        applyIconColorOnIcon(settingsButton);
        applyIconColorOnIcon(moveButton);
        applyIconColorOnIcon(hideButton);
        applyIconColorOnIcon(preferencesButton);
        applyIconColorOnIcon(rotateButton);
        applyIconColorOnIcon(screenshotButton);
        setVideoIconColor();
        applyIconColorOnIcon(eraseButton);
        applyIconColorOnIcon(textButton);
        applyIconColorOnIcon(shapeButton);
    }

    public static void setVideoIconColor() {
        if (Memory.isRecording) {
            videoButton.getDrawable().setColorFilter(Color.RED,
                    PorterDuff.Mode.MULTIPLY);
        } else {
            applyIconColorOnIcon(videoButton);
        }
    }

    public static void applyIconColorOnIcon(ImageView imageView) {
        imageView.getDrawable().setColorFilter(Color.parseColor(Memory.ICON_COLOR),
                PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Clears the tint of the shape dialog's buttons other than the selected one; the dialog's
     * buttons must be bound by pickShape first.
     */
    public static void resetUnselectedShapeIcons() {
        String selectedShape = getSelectedShape();

        if (!selectedShape.equals(POINT)) {
            resetIconColorOnIcon(pointButton);
        }

        if (!selectedShape.equals(LINE)) {
            resetIconColorOnIcon(lineButton);
        }

        if (!selectedShape.equals(CIRCLE)) {
            resetIconColorOnIcon(circleButton);
        }

        if (!selectedShape.equals(RECTANGLE)) {
            resetIconColorOnIcon(rectangleButton);
        }

        if (!selectedShape.equals(ELLIPSE)) {
            resetIconColorOnIcon(ellipseButton);
        }
    }

    public static void resetIconColorOnIcon(ImageView imageView) {
        imageView.getDrawable().clearColorFilter();
    }

    /**
     * Static so callers outside the service can repaint both toolbox backgrounds after
     * Memory.TOOLBOX_COLOR changes; both layouts are painted, so a later rotation shows the same
     * color.
     */
    public static void applyToolboxColor() {
        GradientDrawable backgroundShapeVertical = (GradientDrawable) toolboxLayoutVertical.getBackground();
        backgroundShapeVertical.setColor(Color.parseColor(Memory.TOOLBOX_COLOR));

        GradientDrawable backgroundShapeHorizontal = (GradientDrawable) toolboxLayoutHorizontal.getBackground();
        backgroundShapeHorizontal.setColor(Color.parseColor(Memory.TOOLBOX_COLOR));
    }

    /**
     * Brings the overlay and current toolbox back; a notification is built only if none exists,
     * and keepDrawMode restores the window layout for the current mode.
     */
    public void show() {
        if(notification == null) {
            addNotification();
        }

        screen.setVisibility(View.VISIBLE);

        if (isVertical) {
            toolboxVertical.setVisibility(View.VISIBLE);
        } else {
            toolboxHorizontal.setVisibility(View.VISIBLE);
        }

        keepDrawMode();
    }

    public void undo() {
        drawScreen.undo();
    }

    /**
     * Like show, but always ends with drawing off, and clears the flag that takeScreenshot set.
     */
    public void showWithDeactivatedScreen() {
        isToolboxScreenshotClicked = false;

        if(notification == null) {
            addNotification();
        }

        screen.setVisibility(View.VISIBLE);

        if (isVertical) {
            toolboxVertical.setVisibility(View.VISIBLE);
        } else {
            toolboxHorizontal.setVisibility(View.VISIBLE);
        }

        deactivateDrawScreen();
    }

    /**
     * The current overlay and toolbox windows are removed before reInitView adds new ones.
     */
    public void showAndReinitScreen() {
        windowManager.removeView(screen);
        windowManager.removeView(isVertical ? toolboxVertical : toolboxHorizontal);

        reInitView();
    }

    /**
     * With drawing on the overlay stays visible so strokes remain on screen and only the toolbox
     * hides; with drawing off the overlay hides too.
     */
    public void hideToNotificationBar() {
        if (!isDrawingActive) {
            screen.setVisibility(View.GONE);
        }

        if (isVertical) {
            toolboxVertical.setVisibility(View.GONE);
        } else {
            toolboxHorizontal.setVisibility(View.GONE);
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent is
     * ignored, so all setup lives in onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Switches drawing on: the overlay gets full-screen params at the origin so it catches every
     * touch, the pencil icon is shown, and the toolbox keeps its last dragged position. Both
     * windows must already be attached, since only updateViewLayout is used.
     */
    public void activateDrawScreen() {
        screenParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        screenParams.gravity = Gravity.TOP | Gravity.LEFT;
        screenParams.x = 0;
        screenParams.y = 0;
        screen.setVisibility(View.VISIBLE);
        drawScreen.setVisibility(View.VISIBLE);

        setImageFromResourcesStringWithDPExtension(drawButton, "ic_pencil_white_");

        drawButton.getDrawable().setColorFilter(getIconColorInt(),
                PorterDuff.Mode.MULTIPLY);

        toolboxParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        toolboxParams.gravity = Gravity.TOP | Gravity.LEFT;

        // The saved position is used when either coordinate is positive; a toolbox at exactly 0,0
        // resets to 0,0 anyway, so both branches agree there.
        if (newX > 0 || newY > 0) {
            toolboxParams.x = newX;
            toolboxParams.y = newY;
        } else {
            toolboxParams.x = 0;
            toolboxParams.y = 0;
        }

        windowManager.updateViewLayout(screen, screenParams);

        if (isVertical) {
            windowManager.updateViewLayout(toolboxVertical, toolboxParams);
        } else {
            windowManager.updateViewLayout(toolboxHorizontal, toolboxParams);
        }

        isDrawingActive = true;

        addNotification();
    }

    /**
     * Switches drawing off: the overlay shrinks to wrap-content at the toolbox position and is
     * hidden, so touches reach the apps beneath. It ends by rebuilding the notification and
     * possibly showing an interstitial.
     */
    public void deactivateDrawScreen() {
        // Falls back to the overlay's own size when the display size was not known at start.
        if (screenWidth <= 0 || screenHeight <= 0) {
            screenWidth = screen.getWidth();
            screenHeight = screen.getHeight();
        }

        screenParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        screenParams.gravity = Gravity.TOP | Gravity.LEFT;

        if (newX > 0 || newY > 0) {
            screenParams.x = newX;
            screenParams.y = newY;
        }

        screen.setVisibility(View.GONE);
        setImageFromResourcesStringWithDPExtension(drawButton, "ic_pencil_off_white_");

        drawButton.getDrawable().setColorFilter(getIconColorInt(),
                PorterDuff.Mode.MULTIPLY);

        toolboxParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        toolboxParams.gravity = Gravity.TOP | Gravity.LEFT;

        if (newX > 0 || newY > 0) {
            toolboxParams.x = newX;
            toolboxParams.y = newY;
        } else {
            toolboxParams.x = 0;
            toolboxParams.y = 0;
        }

        windowManager.updateViewLayout(screen, screenParams);

        if (isVertical) {
            windowManager.updateViewLayout(toolboxVertical, toolboxParams);
        } else {
            windowManager.updateViewLayout(toolboxHorizontal, toolboxParams);
        }

        isDrawingActive = false;

        addNotification();

        displayGoogleInterstitial();
    }

    /**
     * Makes the overlay full-screen for the tutorial; if the overlay was hidden, the canvas is
     * made invisible so only the tutorial shows. Any exception, for example from updating a window
     * that is not attached, is swallowed.
     */
    public void showTutorial() {
        try {
            screenParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            screenParams.gravity = Gravity.TOP | Gravity.LEFT;
            screenParams.x = 0;
            screenParams.y = 0;

            if (!screen.isShown()) {
                screen.setVisibility(View.VISIBLE);
                drawScreen.setVisibility(View.INVISIBLE);
            }

            tutorialView.setVisibility(View.VISIBLE);

            windowManager.updateViewLayout(screen, screenParams);
        } catch (Exception e) {
        }
    }

    /**
     * Each save* method writes one flag with commit, which writes synchronously, so the flag is
     * stored before any later check reads it.
     */
    public void saveTutorialSeen() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(HAS_SEEN_TUTORIAL, true);
        editor.commit();
    }

    public void saveShape(String shape) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SHAPE, shape);
        editor.commit();
    }

    public void saveScreenshotHintSeen() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(HAS_SEEN_SCREENSHOT_HINT, true);
        editor.commit();
    }

    public void saveTextHintSeen() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(HAS_SEEN_TEXT_HINT, true);
        editor.commit();
    }

    public void saveHideHintSeen() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(HAS_SEEN_HIDE_HINT, true);
        editor.commit();
    }

    // Counts free uses of premium actions; allowed while the count is at most 8
    public boolean isActionAllowed() {
        // With a stored count of 8 the call returns true and stores 9; from 9 on it returns false
        // and stores nothing, so counts 0 through 8 give nine free uses.
        boolean allowed = false;
        if (preferences.getInt(ACTION_COUNT, 0) <= 8) {
            allowed = true;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(ACTION_COUNT, (preferences.getInt(ACTION_COUNT, 0) + 1));
            editor.commit();
        }
        return allowed;
    }

    /**
     * Covers ten buttons; move, hide, preferences, rotate, screenshot and video keep their enabled
     * state.
     */
    public void deactivateButtons() {
        drawButton.setEnabled(false);
        undoButton.setEnabled(false);
        redoButton.setEnabled(false);
        shapeButton.setEnabled(false);
        eraseButton.setEnabled(false);
        textButton.setEnabled(false);
        deleteButton.setEnabled(false);
        settingsButton.setEnabled(false);
        helpButton.setEnabled(false);
        exitButton.setEnabled(false);
    }

    public void activateButtons() {
        drawButton.setEnabled(true);
        undoButton.setEnabled(true);
        redoButton.setEnabled(true);
        shapeButton.setEnabled(true);
        eraseButton.setEnabled(true);
        textButton.setEnabled(true);
        deleteButton.setEnabled(true);
        settingsButton.setEnabled(true);
        helpButton.setEnabled(true);
        exitButton.setEnabled(true);
    }

    /**
     * Only one dialog can be open at a time. The current settings are saved first so Back can
     * restore them, unless a rotation reopens the dialog. TYPE_SYSTEM_ALERT lets the service show
     * a dialog without an activity. The dialog covers 95 % of the screen in each direction.
     */
    public void pickColor() {
        if (dialog == null || !dialog.isShowing()) {
            if (!isDialogReopened) {
                rememberOldStrokeAndToolboxSettings();
            }
            setStrokeColorActive();

            dialog = new Dialog(this, R.style.CustomDialog);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            final LayoutInflater factory = LayoutInflater.from(this);
            // The layout is chosen from the current display orientation, so a rotation needs the
            // dialog rebuilt, which onConfigurationChanged does.
            if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                settingsView = factory.inflate(R.layout.settingshorizontal, null);
            } else {
                settingsView = factory.inflate(R.layout.settingsvertical, null);
            }
            dialog.setContentView(settingsView);

            colorPicker = (ColorPicker) settingsView.findViewById(R.id.colorPicker);
            colorPicker.setColor(Color.parseColor(Memory.STROKE_COLOR));

            pickColorButton = (Button) settingsView.findViewById(R.id.pickColorButton);
            iconSizeLabel = (TextView) settingsView.findViewById(R.id.iconSizeLabel);

            // Progress is set before the listener is attached, so loading the current value does
            // not run onProgressChanged.
            iconSizeSeekBar = (SeekBar) settingsView.findViewById(R.id.iconSizeSeekBar);
            iconSizeSeekBar.setProgress(Memory.ICON_SIZE);
            iconSizeSeekBar.setOnSeekBarChangeListener(this);

            strokeSizeSeekBar = (SeekBar) settingsView.findViewById(R.id.strokeSizeSeekBar);
            strokeSizeSeekBar.setProgress(Memory.STROKE_WIDTH);
            strokeSizeSeekBar.setOnSeekBarChangeListener(this);

            strokeTransparencyBar = (SeekBar) settingsView.findViewById(R.id.strokeTransparencyBar);
            strokeTransparencyBar.setProgress(Memory.getIntTransparencyFromColor(Memory.STROKE_COLOR));
            strokeTransparencyBar.setOnSeekBarChangeListener(this);

            strokeSizeLabel = (TextView) settingsView.findViewById(R.id.strokeSizeLabel);
            opacityLabel = (TextView) settingsView.findViewById(R.id.opacityLabel);
            strokeButton = (Button) settingsView.findViewById(R.id.strokeButton);
            strokeButton.setOnTouchListener(this);
            toolboxButton = (Button) settingsView.findViewById(R.id.toolboxButton);
            toolboxButton.setOnTouchListener(this);

            radioGroupColor = (RadioGroup) settingsView.findViewById(R.id.radioGroupColor);
            radioGroupColor.setOnCheckedChangeListener(this);
            toolboxRadioButton = (RadioButton) settingsView.findViewById(R.id.radioToolbox);
            pickColorButton.setOnTouchListener(this);

            strokeSizePoint = (Circle) settingsView.findViewById(R.id.strokeSizePoint);
            // The preview circle is also published in Memory and drawn in the current stroke
            // color.
            Memory.circleView = strokeSizePoint;
            strokeSizePoint.setColorAndInvalidate(Color.parseColor(Memory.STROKE_COLOR));

            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            screenOptions.calculateScreenSizes();
            lp.width = (int) (screenOptions.getScreenWidth() * 0.95);
            lp.height = (int) (screenOptions.getScreenHeight() * 0.95);
            dialog.getWindow().setAttributes(lp);

            dialog.show();

            // Opens on the stroke tab, which also makes stroke color the active target.
            showStrokeSettings();

            // Back restores the remembered settings, repaints the toolbox and icons, then saves
            // the restored values through pickColorAction, so preferences match the state before
            // the dialog. Returning true for every key keeps the dialog from handling any key
            // itself.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        setOldStrokeAndToolboxSettings();
                        applyToolboxColor();
                        adaptIcons();
                        pickColorAction();
                        dialog.dismiss();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Serves both new labels and, when clickedTextViewId is set, editing one. Color, size and
     * rotation change Memory live, and the font is saved as soon as it is picked; Back clears the
     * edit target, restores the remembered values and saves them.
     */
    public void addText() {
        if (dialog == null || !dialog.isShowing()) {
            if (!isDialogReopened) {
                rememberOldTextSettings();
            }
            setFontColorActive();

            dialog = new Dialog(this, R.style.CustomDialog);

            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


            final LayoutInflater factory = LayoutInflater.from(this);
            if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                settingsView = factory.inflate(R.layout.texthorizontal, null);
            } else {
                settingsView = factory.inflate(R.layout.textvertical, null);
            }
            dialog.setContentView(settingsView);

            colorPicker = (ColorPicker) settingsView.findViewById(R.id.textColorPicker);
            colorPicker.setColor(Color.parseColor(Memory.FONT_COLOR));

            editText = (EditText) settingsView.findViewById(R.id.editText);
            editText.addTextChangedListener(this);

            previewTextView = (TextView) settingsView.findViewById(R.id.previewTextView);
            previewTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Memory.FONT_SIZE);
            previewTextView.setTextColor(Color.parseColor(Memory.FONT_COLOR));

            FontUtils.applyFont(getApplicationContext(), previewTextView, Memory.FONT);
            Memory.previewTextView = previewTextView;

            List<String> fonts = FontUtils.getFonts(getApplicationContext());

            Spinner fontSpinner = (Spinner) settingsView.findViewById(R.id.fontSpinner);
            SpinnerAdapter fontAdapter = new SpinnerAdapter(getApplicationContext(), R.layout.spinner_item, fonts);
            fontSpinner.setAdapter(fontAdapter);
            fontSpinner.setSelection(fontAdapter.getPosition(Memory.FONT));
            // The spinner also reports its initial selection once after layout, which re-applies
            // and re-saves the current font.
            fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    FontUtils.applyFont(getApplicationContext(), previewTextView, fontAdapter.getItem(i));

                    Memory.FONT = fontAdapter.getItem(i);
                    savePreferences(FONT, Memory.FONT);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }

            });

            textSizeSeekBar = (SeekBar) settingsView.findViewById(R.id.textSizeSeekBar);
            // Inverse of the size conversion: FONT_SIZE 24 sets progress 14.
            textSizeSeekBar.setProgress(Memory.FONT_SIZE - fontSizeOffset);
            textSizeSeekBar.setOnSeekBarChangeListener(this);

            rotationSeekBar = (SeekBar) settingsView.findViewById(R.id.textRotationSeekBar);
            // The middle of the bar is 0 degrees because onProgressChanged subtracts 180.
            rotationSeekBar.setProgress(rotationSeekBar.getMax() / 2);
            rotationSeekBar.setOnSeekBarChangeListener(this);

            pickTextButton = (Button) settingsView.findViewById(R.id.pickTextButton);
            pickTextButton.setOnTouchListener(this);

            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            screenOptions.calculateScreenSizes();
            lp.width = (int) (screenOptions.getScreenWidth() * 0.95);
            lp.height = (int) (screenOptions.getScreenHeight() * 0.95);
            dialog.getWindow().setAttributes(lp);

            // Editing an existing text: prefill the dialog with its settings
            if (clickedTextViewId >= 0) {
                colorPicker.setColor(textViews.get(clickedTextViewId).getCurrentTextColor());

                previewTextView.setTextColor(textViews.get(clickedTextViewId).getCurrentTextColor());
                previewTextView.setRotation(textViews.get(clickedTextViewId).getRotation());

                // The label's size is read back in pixels and turned into sp: 72 px at scaled
                // density 3 is 24 sp, progress 14. The int cast drops any fraction.
                textSizeSeekBar.setProgress((int) pixelsToSp(this, textViews.get(clickedTextViewId).getTextSize()) - fontSizeOffset);

                editText.setText(textViews.get(clickedTextViewId).getText().toString());
                editText.setSelection(textViews.get(clickedTextViewId).getText().toString().length());

                // Rotation r maps to progress r + 180, the inverse of the conversion used on
                // confirm.
                rotationSeekBar.setProgress((int) textViews.get(clickedTextViewId).getRotation() + 180);

                String font = getFontForTextView(textViews.get(clickedTextViewId));
                FontUtils.applyFont(getApplicationContext(), previewTextView, font);
                fontSpinner.setSelection(fontAdapter.getPosition(font));
            }

            dialog.show();

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        clickedTextViewId = -1;
                        setOldTextSettings();
                        savePreferences(FONT_COLOR, Memory.FONT_COLOR);
                        savePreferences(FONT_SIZE, Memory.FONT_SIZE);
                        savePreferences(FONT, Memory.FONT);
                        dialog.dismiss();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Each shape tap saves the choice at once, so Back puts back the shape remembered in
     * Memory.SHAPE_OLD. The fill checkbox writes FILL_SHAPE immediately and is hidden for point
     * and line.
     */
    public void pickShape() {
        if (dialog == null || !dialog.isShowing()) {
            Memory.SHAPE_OLD = getSelectedShape();

            dialog = new Dialog(this, R.style.CustomDialog);

            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            final LayoutInflater factory = LayoutInflater.from(this);
            settingsView = factory.inflate(R.layout.shape, null);
            dialog.setContentView(settingsView);

            pointButton = (ImageView) settingsView.findViewById(R.id.pointButton);
            pointButton.setOnTouchListener(this);

            lineButton = (ImageView) settingsView.findViewById(R.id.lineButton);
            lineButton.setOnTouchListener(this);

            rectangleButton = (ImageView) settingsView.findViewById(R.id.rectangleButton);
            rectangleButton.setOnTouchListener(this);

            circleButton = (ImageView) settingsView.findViewById(R.id.circleButton);
            circleButton.setOnTouchListener(this);

            ellipseButton = (ImageView) settingsView.findViewById(R.id.ellipseButton);
            ellipseButton.setOnTouchListener(this);

            pickShapeButton = (Button) settingsView.findViewById(R.id.pickShapeButton);
            pickShapeButton.setOnTouchListener(this);

            fillCheckBox = (CheckBox) settingsView.findViewById(R.id.fillCheckBox);
            fillCheckBox.setOnCheckedChangeListener(this);
            // The listener is attached first, so setting the saved value also stores it again when
            // it differs from the checkbox's initial state.
            fillCheckBox.setChecked(preferences.getBoolean(FILL_SHAPE, false));

            selectSavedShape();

            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            screenOptions.calculateScreenSizes();
            lp.width = (int) (screenOptions.getScreenWidth() * 0.95);
            lp.height = (int) (screenOptions.getScreenHeight() * 0.95);
            dialog.getWindow().setAttributes(lp);

            dialog.show();

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        saveShape(Memory.SHAPE_OLD);
                        pickShapeAction();
                        dialog.dismiss();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Snapshot taken when the color dialog opens; setOldStrokeAndToolboxSettings copies it back on
     * Back.
     */
    public void rememberOldStrokeAndToolboxSettings() {
        Memory.STROKE_WIDTH_OLD = Memory.STROKE_WIDTH;
        Memory.ICON_SIZE_OLD = Memory.ICON_SIZE;
        Memory.STROKE_COLOR_OLD = Memory.STROKE_COLOR;
        Memory.TOOLBOX_COLOR_OLD = Memory.TOOLBOX_COLOR;
        Memory.ICON_COLOR_OLD = Memory.ICON_COLOR;
    }

    public void setOldStrokeAndToolboxSettings() {
        Memory.STROKE_WIDTH = Memory.STROKE_WIDTH_OLD;
        Memory.ICON_SIZE = Memory.ICON_SIZE_OLD;
        Memory.STROKE_COLOR = Memory.STROKE_COLOR_OLD;
        Memory.TOOLBOX_COLOR = Memory.TOOLBOX_COLOR_OLD;
        Memory.ICON_COLOR = Memory.ICON_COLOR_OLD;
    }

    /**
     * Snapshot of the text settings taken when the text dialog opens, restored by
     * setOldTextSettings on Back.
     */
    public void rememberOldTextSettings() {
        Memory.FONT_SIZE_OLD = Memory.FONT_SIZE;
        Memory.FONT_ROTATION_OLD = Memory.FONT_ROTATION;
        Memory.FONT_COLOR_OLD = Memory.FONT_COLOR;
        Memory.FONT_OLD = Memory.FONT;
    }

    public void setOldTextSettings() {
        Memory.FONT_SIZE = Memory.FONT_SIZE_OLD;
        Memory.FONT_ROTATION = Memory.FONT_ROTATION_OLD;
        Memory.FONT_COLOR = Memory.FONT_COLOR_OLD;
        Memory.FONT = Memory.FONT_OLD;
    }

    public void setShapeSelectedBackground(View view) {
        view.setBackgroundResource(R.drawable.shape_selected);
    }

    public void setShapeUnSelectedBackground(View view) {
        view.setBackgroundColor(Color.TRANSPARENT);
    }

    public void deselectShapes() {
        setShapeUnSelectedBackground(pointButton);
        setShapeUnSelectedBackground(lineButton);
        setShapeUnSelectedBackground(circleButton);
        setShapeUnSelectedBackground(rectangleButton);
        setShapeUnSelectedBackground(ellipseButton);
    }

    /**
     * The fill checkbox is shown first and hidden again for point and line, since those shapes
     * cannot be filled.
     */
    public void selectSavedShape() {
        String savedShape = getSelectedShape();

        fillCheckBox.setVisibility(View.VISIBLE);

        deselectShapes();

        switch (savedShape) {
            case POINT:
                setShapeSelectedBackground(pointButton);
                fillCheckBox.setVisibility(View.GONE);
                break;
            case LINE:
                setShapeSelectedBackground(lineButton);
                fillCheckBox.setVisibility(View.GONE);
                break;
            case CIRCLE:
                setShapeSelectedBackground(circleButton);
                break;
            case RECTANGLE:
                setShapeSelectedBackground(rectangleButton);
                break;
            case ELLIPSE:
                setShapeSelectedBackground(ellipseButton);
                break;
        }
    }

    /**
     * Divides by scaledDensity, which includes the user's font scale: 48 px at 2.0 is 24 sp.
     */
    public static float pixelsToSp(Context context, float px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

    /**
     * Swaps the attached toolbox window for the horizontal one, reusing toolboxParams so it stays
     * in place, then rebinds every button field to the new layout. Icons are resized and retinted
     * because the fields now point at different views.
     */
    public void rotateHorizontal() {
        isVertical = false;
        windowManager.removeView(toolboxVertical);
        windowManager.addView(toolboxHorizontal, toolboxParams);
        initHorizontalButtons();
        adaptIcons();
        keepDrawMode();
    }

    /**
     * Rebinds every static button field to the horizontal layout and routes its touches here;
     * visibility then follows the stored preferences.
     */
    private void initHorizontalButtons() {
        drawButton = (ImageView) toolboxHorizontal.findViewById(R.id.drawButton);
        drawButton.setOnTouchListener(this);
        helpButton = (ImageView) toolboxHorizontal.findViewById(R.id.helpButton);
        helpButton.setOnTouchListener(this);
        undoButton = (ImageView) toolboxHorizontal.findViewById(R.id.undoButton);
        undoButton.setOnTouchListener(this);
        redoButton = (ImageView) toolboxHorizontal.findViewById(R.id.redoButton);
        redoButton.setOnTouchListener(this);
        shapeButton = (ImageView) toolboxHorizontal.findViewById(R.id.shapeButton);
        shapeButton.setOnTouchListener(this);
        eraseButton = (ImageView) toolboxHorizontal.findViewById(R.id.eraseButton);
        eraseButton.setOnTouchListener(this);
        textButton = (ImageView) toolboxHorizontal.findViewById(R.id.textButton);
        textButton.setOnTouchListener(this);
        deleteButton = (ImageView) toolboxHorizontal.findViewById(R.id.deleteButton);
        deleteButton.setOnTouchListener(this);
        exitButton = (ImageView) toolboxHorizontal.findViewById(R.id.exitButton);
        exitButton.setOnTouchListener(this);
        settingsButton = (ImageView) toolboxHorizontal.findViewById(R.id.settingsButton);
        settingsButton.setOnTouchListener(this);
        moveButton = (ImageView) toolboxHorizontal.findViewById(R.id.moveButton);
        moveButton.setOnTouchListener(this);
        hideButton = (ImageView) toolboxHorizontal.findViewById(R.id.hideButton);
        hideButton.setOnTouchListener(this);
        preferencesButton = (ImageView) toolboxHorizontal.findViewById(R.id.preferencesButton);
        preferencesButton.setOnTouchListener(this);
        rotateButton = (ImageView) toolboxHorizontal.findViewById(R.id.rotateButton);
        rotateButton.setOnTouchListener(this);
        screenshotButton = (ImageView) toolboxHorizontal.findViewById(R.id.screenshotButton);
        screenshotButton.setOnTouchListener(this);
        videoButton = (ImageView) toolboxHorizontal.findViewById(R.id.videoButton);
        videoButton.setOnTouchListener(this);

        setButtonVisibility();
    }

    /**
     * Mirror of rotateHorizontal: swaps in the vertical toolbox at the same position and rebinds
     * the buttons to it.
     */
    public void rotateVertical() {
        isVertical = true;
        windowManager.removeView(toolboxHorizontal);
        windowManager.addView(toolboxVertical, toolboxParams);
        initVerticalButtons();
        applyIconColor();
        adaptIcons();
        keepDrawMode();
    }

    /**
     * The draw and preferences buttons are not in this list, so they stay visible whatever the
     * preferences hold.
     */
    private void setButtonVisibility() {
        setViewVisibility(helpButton);
        setViewVisibility(undoButton);
        setViewVisibility(redoButton);
        setViewVisibility(shapeButton);
        setViewVisibility(eraseButton);
        setViewVisibility(textButton);
        setViewVisibility(deleteButton);
        setViewVisibility(exitButton);
        setViewVisibility(settingsButton);
        setViewVisibility(moveButton);
        setViewVisibility(hideButton);
        setViewVisibility(rotateButton);
        setViewVisibility(screenshotButton);
        setViewVisibility(videoButton);
    }

    /**
     * Same binding as initHorizontalButtons, against the vertical layout; used at startup and when
     * rotating back.
     */
    private void initVerticalButtons() {
        drawButton = (ImageView) toolboxVertical.findViewById(R.id.drawButton);
        drawButton.setOnTouchListener(this);
        helpButton = (ImageView) toolboxVertical.findViewById(R.id.helpButton);
        helpButton.setOnTouchListener(this);
        undoButton = (ImageView) toolboxVertical.findViewById(R.id.undoButton);
        undoButton.setOnTouchListener(this);
        redoButton = (ImageView) toolboxVertical.findViewById(R.id.redoButton);
        redoButton.setOnTouchListener(this);
        shapeButton = (ImageView) toolboxVertical.findViewById(R.id.shapeButton);
        shapeButton.setOnTouchListener(this);
        eraseButton = (ImageView) toolboxVertical.findViewById(R.id.eraseButton);
        eraseButton.setOnTouchListener(this);
        textButton = (ImageView) toolboxVertical.findViewById(R.id.textButton);
        textButton.setOnTouchListener(this);
        deleteButton = (ImageView) toolboxVertical.findViewById(R.id.deleteButton);
        deleteButton.setOnTouchListener(this);
        exitButton = (ImageView) toolboxVertical.findViewById(R.id.exitButton);
        exitButton.setOnTouchListener(this);
        settingsButton = (ImageView) toolboxVertical.findViewById(R.id.settingsButton);
        settingsButton.setOnTouchListener(this);
        moveButton = (ImageView) toolboxVertical.findViewById(R.id.moveButton);
        moveButton.setOnTouchListener(this);
        hideButton = (ImageView) toolboxVertical.findViewById(R.id.hideButton);
        hideButton.setOnTouchListener(this);
        preferencesButton = (ImageView) toolboxVertical.findViewById(R.id.preferencesButton);
        preferencesButton.setOnTouchListener(this);
        rotateButton = (ImageView) toolboxVertical.findViewById(R.id.rotateButton);
        rotateButton.setOnTouchListener(this);
        screenshotButton = (ImageView) toolboxVertical.findViewById(R.id.screenshotButton);
        screenshotButton.setOnTouchListener(this);
        videoButton = (ImageView) toolboxVertical.findViewById(R.id.videoButton);
        videoButton.setOnTouchListener(this);

        setButtonVisibility();
    }

    // The view's tag is the preference key deciding whether the button is shown
    private void setViewVisibility(View view) {
        String tag = (String) view.getTag();
        if (preferencesService.getBoolean(tag)) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * After rotation an open dialog is dismissed and rebuilt for the new orientation.
     * isDialogReopened is true only while rebuilding when the old dialog held a color picker, so
     * the snapshot from its first opening is kept. The rebuild goes through addText when
     * Memory.isFontColor is set and through pickColor otherwise.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        screenOptions.calculateScreenSizes();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            isDialogReopened = dialog.findViewById(R.id.colorPicker) != null || dialog.findViewById(R.id.textColorPicker) != null;
            
            if(Memory.isFontColor) {
            	addText();
            } else {
            	pickColor();
            }
            isDialogReopened = false;
        }
    }

    /**
     * Each bar updates its Memory value live. The overlay layout is refreshed after every change
     * except PDF size, which does not affect the overlay.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == pdfSizeSeekBar) {
        	Memory.PDF_SIZE = progress;
        	setPdfSizeText();
        }
        
        if (seekBar == iconSizeSeekBar) {
            Memory.ICON_SIZE = progress;
            adaptIcons();
        }
        if (seekBar == strokeSizeSeekBar) {
            // With STROKE_SIZE_OFFSET at 0 the stroke width equals the progress.
            Memory.STROKE_WIDTH = progress + STROKE_SIZE_OFFSET;
            strokeSizePoint.invalidate();
        }
        if (seekBar == strokeTransparencyBar) {
            double doubleProgress = progress;

            // The 0 to 100 bar becomes a fraction passed to Memory.setTransparency: 50 gives 0.5,
            // and 0 is raised to 0.01. The is*Color flags then decide which preview or toolbox
            // part is redrawn.
            doubleProgress = doubleProgress == 0 ? 0.01 : doubleProgress / 100;

            Memory.setTransparency(doubleProgress);

            if (Memory.isStrokeColor) {
                strokeSizePoint.invalidate();
            } else if (Memory.isToolboxColor) {
                applyToolboxColor();
            } else if (Memory.isIconColor) {
                applyIconColor();
            }
        }
        if (seekBar == textSizeSeekBar) {
            // Inverse of the mapping used when the dialog opens: progress 14 gives 24 sp.
            int fontSize = progress + fontSizeOffset;
            Memory.FONT_SIZE = fontSize;
            previewTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        }
        if (seekBar == rotationSeekBar) {
            int rotation = progress - 180;
            Memory.FONT_ROTATION = rotation;
            previewTextView.setRotation(rotation);
        }

        if (seekBar != pdfSizeSeekBar) {
        	windowManager.updateViewLayout(screen, screenParams);
        }
    }

    /**
     * These getters return the stored value, falling back to the current Memory value when the key
     * is absent.
     */
    private float getFontRotation() {
        return preferences.getFloat(FONT_ROTATION, Memory.FONT_ROTATION);
    }

    private int getFontColor() {
        return Color.parseColor(preferences.getString(FONT_COLOR, Memory.FONT_COLOR));
    }

    private String getFontColorString() {
        return preferences.getString(FONT_COLOR, Memory.FONT_COLOR);
    }

    private int getFontSize() {
        return preferences.getInt(FONT_SIZE, Memory.FONT_SIZE);
    }

    private String getFont() {
        return preferences.getString(FONT, Memory.FONT);
    }

    /**
     * Static getters read the static preferences field, so they only work after onCreate has set
     * it.
     */
    public static int getToolboxColorInt() {
        return Color.parseColor(preferences.getString(TOOLBOX_COLOR, Memory.TOOLBOX_COLOR));
    }

    public static String getToolboxColorString() {
        return preferences.getString(TOOLBOX_COLOR, Memory.TOOLBOX_COLOR);
    }

    private int getToolboxOpacity() {
        return Memory.getIntTransparencyFromColor(getToolboxColorString());
    }

    public static int getIconColorInt() {
        return Color.parseColor(preferences.getString(ICON_COLOR, Memory.ICON_COLOR));
    }

    public static String getIconColorString() {
        return preferences.getString(ICON_COLOR, Memory.ICON_COLOR);
    }

    public static int getStrokeColorInt() {
        return Color.parseColor(preferences.getString(STROKE_COLOR, Memory.STROKE_COLOR));
    }

    public static String getStrokeColorString() {
        return preferences.getString(STROKE_COLOR, Memory.STROKE_COLOR);
    }

    public static int getStrokeOpacity() {
        return Memory.getIntTransparencyFromColor(getStrokeColorString());
    }

    public static int getStrokeWidth() {
        return preferences.getInt(STROKE_WIDTH, Memory.STROKE_WIDTH);
    }

    public static int getIconSize() {
        return preferences.getInt(ICON_SIZE, Memory.ICON_SIZE);
    }
    
    public static int getPdfSize() {
        return preferences.getInt(PDF_SIZE, Memory.PDF_SIZE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Mirrors the whole typed text into the preview on every change.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        previewTextView.setText(editText.getText().toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Posted once from onCreate, three seconds after start.
     */
    private Runnable ratingRunnable = new Runnable() {
        @Override
        public void run() {
            showRatingDialog();
        }
    };
    
    private Runnable loadAdRunnable = new Runnable() {
        @Override
        public void run() {
            loadGoogleAd();
        }
    };

    /**
     * Reposts itself every TIMER_DELAY_MILLIS until stopTimer removes it; the record overlay's
     * layout is refreshed along with the label.
     */
    private Runnable updateTimerLabelRunnable = new Runnable() {
        @Override
        public void run() {
            long millis = System.currentTimeMillis() - videoStartTime;

            updateTimerLabel(millis);

            windowManager.updateViewLayout(recordOverlay, recordScreenParams);

            timerHandler.postDelayed(this, TIMER_DELAY_MILLIS);
        }
    };

    /**
     * Shows at most once: only when not yet seen, the install time is known and at least 3,600,000
     * ms, one hour, have passed. It is posted only once from onCreate, so if too early it is
     * checked again only on the next service start.
     */
    public void showRatingDialog() {
        if (!preferences.getBoolean(HAS_SEEN_RATING, false)) {
            Calendar currDate = Calendar.getInstance();
            long millisecondsInHour = 3600000;
            if ((currDate.getTimeInMillis() - preferences.getLong(INSTALLATION_DATE, 0)) >= millisecondsInHour
                    && preferences.getLong(INSTALLATION_DATE, 0) > 0) {
                prepareDialog();
    			showTitleDialogView(getString(R.string.rating));
                showContentDialogView(getString(R.string.ratingmessage));
                
                LinearLayout layout = (LinearLayout)dialogView.findViewById(R.id.ratingLayout);
                layout.setVisibility(View.VISIBLE);
                
                Button yesButton = (Button)dialogView.findViewById(R.id.yesButton);
                yesButton.setOnClickListener(this);
                
                Button noButton = (Button)dialogView.findViewById(R.id.noButton);
                noButton.setOnClickListener(this);
                
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                screenOptions.calculateScreenSizes();
                // Width is 85 % of the screen; height is left to the layout.
                lp.width = (int)(screenOptions.getScreenWidth()*0.85);

                dialog.getWindow().setAttributes(lp);

                dialog.show();
                
                setSeenRatingDialog(true);
            }
        }
    }

    /**
     * Posts to the handler made in addScreen; called on the main thread, the runnable runs later,
     * not immediately.
     */
    private void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * The message dialog shows its screenshot section and a success tick; its buttons are handled
     * in onClick.
     */
    public void showScreenshotDialog() {
    	prepareDialog();
		showTitleDialogView(getString(R.string.screenshotTaken));
		
        LinearLayout layout = (LinearLayout)dialogView.findViewById(R.id.screenshotButtonLayout);
        layout.setVisibility(View.VISIBLE);
        
        Button cancelButton = (Button)dialogView.findViewById(R.id.cancelScreenshotButton);
        cancelButton.setOnClickListener(this);

        Button shareButton = (Button)dialogView.findViewById(R.id.shareScreenshotButton);
        shareButton.setOnClickListener(this);
        
        Button cropButton = (Button)dialogView.findViewById(R.id.cropButton);
        cropButton.setOnClickListener(this);
        
        Button pdfButton = (Button)dialogView.findViewById(R.id.pdfButton);
        pdfButton.setOnClickListener(this);
        
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        screenOptions.calculateScreenSizes();
        lp.width = (int)(screenOptions.getScreenWidth()*0.85);

        dialog.getWindow().setAttributes(lp);

        dialog.show();

        showSuccessTick();
    }

    public void showSuccessTick() {
        RelativeLayout successAnimationLayout = (RelativeLayout)dialogView.findViewById(R.id.successAnimationLayout);
        successAnimationLayout.setVisibility(View.VISIBLE);

        // The circle turns through 360 degrees over 1300 ms while the tick draws itself.
        com.brisavan.Animation.Circle parentCircle = (com.brisavan.Animation.Circle)dialogView.findViewById(R.id.animationCircle);
        CircleAnimation parentAnimation = new CircleAnimation(parentCircle, 360);
        parentAnimation.setDuration(1300);

        SuccessTickView successTickView = (SuccessTickView)dialogView.findViewById(R.id.successTickView);

        parentCircle.startAnimation(parentAnimation);
        successTickView.startTickAnim();
    }

    public void hideSuccessTick() {
        RelativeLayout successAnimationLayout = (RelativeLayout)dialogView.findViewById(R.id.successAnimationLayout);
        successAnimationLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the folder and file name, not the full path; the full path stays in pdfSaveLocation
     * for sharing.
     */
    public void showPdfSavedDialog() {
    	prepareDialog();
		showTitleDialogView(getString(R.string.pdfSaved));
		showContentDialogView(getString(R.string.saveLocation) + "Screen Draw PDF/" + new File(pdfSaveLocation).getName());
		
        LinearLayout layout = (LinearLayout)dialogView.findViewById(R.id.pdfButtonLayout);
        layout.setVisibility(View.VISIBLE);
        
        Button cancelButton = (Button)dialogView.findViewById(R.id.cancelPdfButton);
        cancelButton.setOnClickListener(this);
        
        Button shareButton = (Button)dialogView.findViewById(R.id.sharePdfButton);
        shareButton.setOnClickListener(this);
        
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        screenOptions.calculateScreenSizes();
        lp.width = (int)(screenOptions.getScreenWidth()*0.85);

        dialog.getWindow().setAttributes(lp);

        dialog.show();

        showSuccessTick();
    }

    /**
     * Reuses the screenshot dialog that is already open and its view instead of building a new
     * one: the screenshot buttons and tick are hidden, the PDF size controls shown, and show is
     * called again.
     */
    public void showPdfExportDialog() {
		showTitleDialogView(getString(R.string.createPDF));
		showContentDialogView(getString(R.string.pdfSize));
		LinearLayout screenshotLayout = (LinearLayout)dialogView.findViewById(R.id.screenshotButtonLayout);
        screenshotLayout.setVisibility(View.GONE);
        
        hideSuccessTick();
        
        LinearLayout pdfLayout = (LinearLayout)dialogView.findViewById(R.id.exportPdfLayout);
        pdfLayout.setVisibility(View.VISIBLE);
        
        pdfSizeLabel = (TextView)dialogView.findViewById(R.id.pdfSizeLabel);
        setPdfSizeText();
        
        pdfSizeSeekBar = (SeekBar)dialogView.findViewById(R.id.pdfSizeSeekBar);
        pdfSizeSeekBar.setProgress(Memory.PDF_SIZE);
        
        // The bar is loaded before its listener is attached, so loading does not run
        // onProgressChanged; the remembered size is what cancel and Back restore.
        Memory.PDF_SIZE_OLD = Memory.PDF_SIZE;
        
        pdfSizeSeekBar.setOnSeekBarChangeListener(this);
        
        Button cancelButton = (Button)dialogView.findViewById(R.id.cancelPdfExportButton);
        cancelButton.setOnClickListener(this);
        
        Button exportButton = (Button)dialogView.findViewById(R.id.exportPdfButton);
        exportButton.setOnClickListener(this);
        
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        screenOptions.calculateScreenSizes();
        lp.width = (int)(screenOptions.getScreenWidth()*0.85);

        dialog.getWindow().setAttributes(lp);

        dialog.show();
        
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					Memory.PDF_SIZE = Memory.PDF_SIZE_OLD;
                    dialog.dismiss();
                }
				return true;
			}
		});
    }
    
    /**
     * Progress n shows as (n + 1) times 10 percent: 0 gives 10%, 9 gives 100%.
     */
    private void setPdfSizeText() {
    	int sizeInPercent = (Memory.PDF_SIZE + 1) * 10;
    	pdfSizeLabel.setText(sizeInPercent + "%");
    }

    /**
     * Builds or reuses the message dialog, shows its default section and runs okAction when OK is
     * pressed; Back dismisses without running it.
     */
    public void showDefaultDialog(String title, String text, Runnable okAction) {
    	defaultDialogRunnable = okAction;
    	
    	prepareDialog();
    	if(!title.isEmpty()) {
    		showTitleDialogView(title);
    	}
    	showContentDialogView(text);
    	
    	LinearLayout layout = (LinearLayout)dialogView.findViewById(R.id.defaultLayout);
    	layout.setVisibility(View.VISIBLE);
    	
    	Button okButton = (Button) dialogView.findViewById(R.id.okButton);
    	okButton.setOnClickListener(this);

    	dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    	
    	WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        screenOptions.calculateScreenSizes();
        lp.width = (int)(screenOptions.getScreenWidth()*0.85);

        dialog.getWindow().setAttributes(lp);

        dialog.show();
    }

    /**
     * Inflates the dialog layout only if no view exists yet; normally prepareDialog has already
     * created it and set it as the dialog's content.
     */
    public void showTitleDialogView(String text) {
    	if(dialogView == null) {
    		dialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog, null);
    	}
    	
    	TextView textView = (TextView)dialogView.findViewById(R.id.title);
    	textView.setText(text);
    	textView.setVisibility(View.VISIBLE);
    }
    
    public void showDescriptionDialogView(String text) {
    	if(dialogView == null) {
    		dialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog, null);
    	}
    	
    	TextView textView = (TextView)dialogView.findViewById(R.id.description);
    	textView.setText(text);
    	textView.setVisibility(View.VISIBLE);
    }
    
    public void showContentDialogView(String text) {
    	if(dialogView == null) {
    		dialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog, null);
    	}

    	TextView textView = (TextView)dialogView.findViewById(R.id.content);
    	textView.setText(text);
    	textView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Static and shared by all message dialogs; each new message dialog replaces it.
     */
    public static View dialogView;
    
    /**
     * A new dialog is built only when none is showing; when one is open, its view is reused and
     * the caller adds its sections to it. Back just dismisses.
     */
    private void prepareDialog() {
    	if (dialog == null || !dialog.isShowing()) {
        	dialog = new Dialog(this, R.style.CustomDialog);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            dialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog, null);
            dialog.setContentView(dialogView);
            
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                    }
					return true;
				}
			});
    	}
    }
    
    /**
     * The hint is marked seen before it is shown, so it appears only once even if the overlay is
     * never closed. Languages other than German fall back to the English images. Start records a
     * video when the video button showed the hint, and takes a screenshot otherwise.
     */
    public void showScreenshotHint(final boolean isVideo) {
        if (!hasSeenScreenshotHint()) {
            saveScreenshotHintSeen();

            final LinearLayout hintOverlay = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.screenshot_hint, null);

            String languageCode = getLanguageCode();

            ImageView tutorialImageView = (ImageView) hintOverlay.findViewById(R.id.tutorialImageView);

            ImageView tutorialCheckedImageView = (ImageView) hintOverlay.findViewById(R.id.tutorialCheckedImageView);

            if (!languageCode.equals("de")) {
                languageCode = "en";
            }

            tutorialImageView.setImageResource(getResourceByName(String.format("tutorial_%s", languageCode)));
            tutorialCheckedImageView.setImageResource(getResourceByName(String.format("tutorial_checked_%s", languageCode)));

            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(3000);
            alphaAnimation.setRepeatCount(AlphaAnimation.INFINITE);
            tutorialCheckedImageView.startAnimation(alphaAnimation);

            Button startButton = (Button) hintOverlay.findViewById(R.id.startButton);
            // Start removes the hint and runs the action that was tapped; since the hint is
            // already marked seen, that action proceeds directly.
            startButton.setOnClickListener((view) -> {
                windowManager.removeView(hintOverlay);

                if (isVideo) {
                    enableDisableVideoRecording();
                } else {
                    takeScreenshot();
                }
            });

            WindowManager.LayoutParams hintParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

            hintParams.gravity = Gravity.CENTER;

            windowManager.addView(hintOverlay, hintParams);

            windowManager.updateViewLayout(hintOverlay, hintParams);
        }
    }

    public boolean hasSeenScreenshotHint() {
        return preferences.getBoolean(HAS_SEEN_SCREENSHOT_HINT, false);
    }

    private String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    private int getResourceByName(String name) {
        return getResources().getIdentifier(name, "drawable", getPackageName());
    }

    /**
     * The flag is saved only when OK is pressed; closing with Back leaves it unset, so the hint
     * shows again after the next confirmed text.
     */
    public void showTextHint() {
        if (!preferences.getBoolean(HAS_SEEN_TEXT_HINT, false)) {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    saveTextHintSeen();
                }
            };

            showDefaultDialog(getString(R.string.textHintHeader), getString(R.string.textHint), action);
        }
    }

    /**
     * OK marks the hint seen and then hides the toolbox; Back only closes the dialog, so nothing
     * is hidden and the hint returns next time.
     */
    public void showHideHint() {
        if (!preferences.getBoolean(HAS_SEEN_HIDE_HINT, false)) {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    saveHideHintSeen();
                    hideToNotificationBar();
                }
            };
            showDefaultDialog(getString(R.string.note), getString(R.string.hideHint), action);
        }
    }
    
    public void setSeenRatingDialog(boolean bool) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(HAS_SEEN_RATING, bool);
        edit.commit();
    }

    public void setInstallationDate() {
        Calendar currDate = Calendar.getInstance();

        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong(INSTALLATION_DATE, currDate.getTimeInMillis());
        edit.commit();
    }

    /**
     * Hides the tutorial and re-applies the current draw mode, which restores the canvas and
     * window layout the tutorial changed.
     */
    public void closeTutorial() {
        tutorialView.setVisibility(View.GONE);

        keepDrawMode();
    }

    /**
     * Shares by file URI; the type is PDF for names ending in .pdf and image otherwise. Without
     * the ITAP key a promotional text is attached. If no app can receive the share, the exception
     * is ignored.
     */
    public void share(String filepath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(filepath.endsWith(".pdf") ? "application/pdf" : "image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filepath));
        
        if(!preferences.contains(ITAP)) {
        	intent.putExtra(Intent.EXTRA_TEXT, "Created with Screen Draw!\n" + "Download: http://play.google.com/store/apps/details?id=com.brisavan.screendrawlite");
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Toggles the draw mode; each direction rebuilds the notification.
     */
    public void changeDrawMode() {
        if (isDrawingActive) {
            deactivateDrawScreen();
        } else {
            activateDrawScreen();
        }
    }
    
    public boolean isToolboxScreenshotClicked() {
        return isToolboxScreenshotClicked;
    }

    public boolean isDrawingActive(){
        return isDrawingActive;
    }

    public void setIsPremium(boolean isPrem) {
        isPremium = isPrem;
    }

    /**
     * Drawing is turned off first, then MainActivity starts with the purchase extra.
     */
    public void purchasePremium() {
        deactivateDrawScreen();
        startActivity("purchase");
    }

    public void checkPremium() {
        startActivity("checkPremium");
    }

    /**
     * Compares the default display's width and height: equal is square, narrower than tall is
     * portrait, otherwise landscape.
     */
    public int getOrientation() {
        screenOptions.calculateScreenSizes();
        int orientation;
        Display display = windowManager.getDefaultDisplay();
        if (display.getWidth() == display.getHeight()) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else {
            if (display.getWidth() < display.getHeight()) {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            } else {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }
    
    private InterstitialAd interstitialGoogle;
    private int adCount = 1;

    public void loadGoogleAd() {
        if (!isPremium) {
            interstitialGoogle = new InterstitialAd(getApplicationContext());

            interstitialGoogle.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }
            });

            interstitialGoogle.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

            interstitialGoogle.loadAd(adRequestBuilder.build());
        }
    }
    
    /**
     * Shows the interstitial for non-premium users when it is loaded and the click count is 2 or a
     * multiple of 10, so the 2nd, 10th and 20th deactivations by the draw button qualify. A count
     * of 0 also passes the % 10 test.
     */
    public void displayGoogleInterstitial() {
        if (!isPremium && 
        		(interstitialGoogle.isLoaded() && Memory.clickCount == 2 || interstitialGoogle.isLoaded() && Memory.clickCount % 10 == 0)) {
            interstitialGoogle.show();
        }
    }

    /**
     * Cancels the previous toast first so messages replace each other instead of queueing.
     */
    public void showToast(String text) {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Stroke tab: underlines its label, shows the stroke size controls, hides icon size and the
     * color radio group, then loads the stroke color into picker and bar. The listener is attached
     * by now, so setProgress here runs onProgressChanged when the value changes.
     */
    public void showStrokeSettings() {
        setStrokeColorActive();

        strokeButton.setPaintFlags(strokeButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        toolboxButton.setPaintFlags(0);

        iconSizeLabel.setVisibility(View.GONE);
        iconSizeSeekBar.setVisibility(View.GONE);
        strokeSizeSeekBar.setVisibility(View.VISIBLE);
        strokeSizePoint.setVisibility(View.VISIBLE);
        radioGroupColor.setVisibility(View.GONE);
        strokeSizeLabel.setVisibility(View.VISIBLE);

        colorPicker.setColor(Color.parseColor(Memory.STROKE_COLOR));
        colorPicker.invalidate();

        strokeTransparencyBar.setProgress(Memory.getIntTransparencyFromColor(Memory.STROKE_COLOR));
        strokeTransparencyBar.invalidate();
    }

    /**
     * Toolbox tab: selecting the toolbox radio button runs onCheckedChanged, which makes toolbox
     * color active and loads it into the controls.
     */
    public void showToolboxSettings() {
        setToolboxColorActive();
        toolboxRadioButton.setChecked(true);

        toolboxButton.setPaintFlags(toolboxButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        strokeButton.setPaintFlags(0);

        iconSizeLabel.setVisibility(View.VISIBLE);
        iconSizeSeekBar.setVisibility(View.VISIBLE);
        strokeSizeSeekBar.setVisibility(View.GONE);
        strokeSizePoint.setVisibility(View.GONE);
        strokeSizeLabel.setVisibility(View.INVISIBLE);
        radioGroupColor.setVisibility(View.VISIBLE);

        colorPicker.setColor(Color.parseColor(Memory.TOOLBOX_COLOR));
        colorPicker.invalidate();

        strokeTransparencyBar.setProgress(Memory.getIntTransparencyFromColor(Memory.TOOLBOX_COLOR));
        strokeTransparencyBar.invalidate();
    }

    /**
     * Labels are centered on the overlay, and their touch and long press go to this service. The
     * TextInfo id is the list size before adding, which is the new label's index.
     */
    public void addTextView(String text, int size, int color, float rotation, boolean isBold, String font) {
        TextView textView = new TextView(this);

        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        textView.setTextColor(color);
        FontUtils.applyFont(getApplicationContext(), textView, font);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        textView.setOnLongClickListener(this);
        textView.setOnTouchListener(this);

        textView.setTag(new TextInfo(textViews.size(), font));

        textView.setRotation(rotation);

        textViews.add(textView);
        screen.addView(textView, params);
    }

    /**
     * Shown after recording; if no thumbnail can be made the overlay is never added. Tapping the
     * image or the play icon plays the video and closes the overlay; the close icon only closes
     * it.
     */
    public void addThumbnailOverlay() {
        final RelativeLayout thumbnailOverlay = (RelativeLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.thumbnail_overlay, null);

        ImageView closeImageView = (ImageView) thumbnailOverlay.findViewById(R.id.closeImageView);
        closeImageView.setOnClickListener((view) -> {
            windowManager.removeView(thumbnailOverlay);
        });

        final ImageView thumbnailImageView = (ImageView) thumbnailOverlay.findViewById(R.id.thumbnailImageView);
        Bitmap thumbnail = getVideoThumbnail();
        if (thumbnail != null) {
            thumbnailImageView.setImageBitmap(thumbnail);
            thumbnailImageView.setOnClickListener((view) -> {
                playVideo();

                windowManager.removeView(thumbnailOverlay);
            });

            ImageView playImageView = (ImageView) thumbnailOverlay.findViewById(R.id.playImageView);
            playImageView.setOnClickListener((view) -> {
                playVideo();

                windowManager.removeView(thumbnailOverlay);
            });

            WindowManager.LayoutParams thumbnailScreenParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            thumbnailScreenParams.gravity = Gravity.CENTER;

            windowManager.addView(thumbnailOverlay, thumbnailScreenParams);

            windowManager.updateViewLayout(thumbnailOverlay, thumbnailScreenParams);
        }
    }

    /**
     * The thumbnail is scaled to three quarters of the screen in each direction, 810 x 1440 on a
     * 1080 x 1920 screen; any exception yields null.
     */
    private Bitmap getVideoThumbnail() {
        Bitmap thumbnail = null;

        try {
            thumbnail = ThumbnailUtils.createVideoThumbnail(Memory.videoOutputFile, MediaStore.Images.Thumbnails.MINI_KIND);
            thumbnail = ThumbnailUtils.extractThumbnail(thumbnail, (int) (screenWidth * 0.75), (int) (screenHeight * 0.75));
        } catch (Exception e) {
            e.printStackTrace();
            thumbnail = null;
        }

        return thumbnail;
    }

    /**
     * Opens the recorded file as video/mp4 in another app; if no activity accepts it, a toast is
     * shown.
     */
    private void playVideo() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Memory.videoOutputFile));
            intent.setDataAndType(Uri.parse(Memory.videoOutputFile), "video/mp4");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            showToast(getString(R.string.no_player_found));
        }
    }

    /**
     * Removes each label's view from the overlay, then empties the list, so new labels start again
     * at index 0.
     */
    public void deleteAllTextViews() {
        for (int i = 0; i < textViews.size(); i++) {
            screen.removeView(textViews.get(i));
        }
        textViews.clear();
    }

    /**
     * Static so the static getters and savePreferences can read it; set in onCreate.
     */
    public static SharedPreferences preferences;

    /**
     * Each overload commits synchronously and then refreshes the canvas's draw data, so drawScreen
     * must already exist.
     */
    public static void savePreferences(String key, String value) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(key, value);
        edit.commit();

        drawScreen.updateDrawData();
    }

    public static void savePreferences(String key, int value) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(key, value);
        edit.commit();

        drawScreen.updateDrawData();
    }

    public static void savePreferences(String key, double value) {
        SharedPreferences.Editor edit = preferences.edit();
        // Doubles are stored as their raw long bits, so reading one back needs getLong and
        // Double.longBitsToDouble.
        edit.putLong(key, Double.doubleToRawLongBits(value));
        edit.commit();

        drawScreen.updateDrawData();
    }

    public static void savePreferences(String key, Float value) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putFloat(key, value);
        edit.commit();

        drawScreen.updateDrawData();
    }

    public static void savePreferences(String key, boolean value) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(key, value);
        edit.commit();

        drawScreen.updateDrawData();
    }

    private void highlightDeleteTextLayout() {
        deleteTextLayout.setBackgroundColor(Color.parseColor("#BFFF0000"));
    }

    private void unhighlightDeleteTextLayout() {
        deleteTextLayout.setBackgroundColor(Color.parseColor("#BF000000"));
    }

    /**
     * Shape names are both the stored SHAPE values and drawable name prefixes used by
     * setShapeIcon.
     */
    public static final String POINT = "point";
    public static final String LINE = "line";
    public static final String CIRCLE = "circle";
    public static final String RECTANGLE = "rectangle";
    public static final String ELLIPSE = "ellipse";
    public static final String TOOLBOX_COLOR = "toolboxColor";
    public static final String ICON_COLOR = "iconColor";
    public static final String FONT_COLOR = "fontColor";
    public static final String ICON_SIZE = "iconSize";
    public static final String ACTION_COUNT = "actionCount";
    public static final String FONT_SIZE = "fontSize";
    /**
     * Old icon color values that onCreate rewrites to a hex color.
     */
    public static final String BLACK = "black";
    public static final String WHITE = "white";
    public static final String SHAPE = "shape";
    public static final String STROKE_COLOR = "strokeColor";
    public static final String STROKE_WIDTH = "STROKE_WIDTH";
    public static final String FONT = "font";
    public static final String FONT_ROTATION = "font_rotation";
    public static final String ITAP = "itap";
    public static final String FILL_SHAPE = "fillShape";
    public static final String HAS_SEEN_TUTORIAL = "hasSeenTutorial";
    public static final String HAS_SEEN_SCREENSHOT_HINT = "hasSeenScreenshotHint";
    public static final String HAS_SEEN_TEXT_HINT = "hasSeenTextHint";
    public static final String HAS_SEEN_HIDE_HINT = "hasSeenHideHint";
    public static final String INSTALLATION_DATE = "installationDate";
    public static final String HAS_SEEN_RATING = "hasSeenRating";

    public static final int STROKE_SIZE_OFFSET = 0;

    /**
     * Icon pixel size is ICON_SIZE_OFFSET plus ICON_SIZE_DELTA per step, see calculateIconSize.
     */
    public static final int ICON_SIZE_DELTA = 10;
    public static final int ICON_SIZE_OFFSET = 50;
    
    public static final String PDF_SIZE = "PDF_SIZE";

    public static final String FLAVOR = "lite";
    public static final String FLAVOUR_PRO = "pro";

    /**
     * Static view fields let the static helpers reach the current toolbox; the button fields point
     * at whichever layout was bound last.
     */
    public static View settingsView;
    public static View toolboxLayoutVertical;
    public static View toolboxLayoutHorizontal;
    private RelativeLayout toolboxHorizontal;
    private RelativeLayout toolboxVertical;
    private LinearLayout tutorialClickLayout;
    private Dialog dialog;
    private LinearLayout tutorialView;
    private LinearLayout deleteTextLayout;
    private RadioGroup radioGroupColor;
    private RadioButton toolboxRadioButton;
    private Button toolboxButton;
    private Button strokeButton;
    private Button pickColorButton;
    private Button pickTextButton;
    private Button pickShapeButton;
    private SeekBar iconSizeSeekBar;
    private SeekBar strokeSizeSeekBar;
    private SeekBar strokeTransparencyBar;
    private SeekBar textSizeSeekBar;
    private SeekBar rotationSeekBar;
    private SeekBar pdfSizeSeekBar;
    private TextView iconSizeLabel;
    private TextView strokeSizeLabel;
    private TextView opacityLabel;
    private TextView previewTextView;
    private TextView pdfSizeLabel;
    private EditText editText;
    private ColorPicker colorPicker;
    private static ImageView drawButton;
    private static ImageView helpButton;
    private static ImageView undoButton;
    private static ImageView redoButton;
    private static ImageView deleteButton;
    private static ImageView exitButton;
    private static ImageView settingsButton;
    private static ImageView moveButton;
    private static ImageView hideButton;
    private static ImageView preferencesButton;
    private static ImageView rotateButton;
    private static ImageView screenshotButton;
    private static ImageView shapeButton;
    private static ImageView eraseButton;
    private static ImageView videoButton;
    private static ImageView textButton;
    private static ImageView circleButton;
    private static ImageView lineButton;
    private static ImageView pointButton;
    private static ImageView ellipseButton;
    private static ImageView rectangleButton;
    private Circle strokeSizePoint;
    private RelativeLayout strokeSizePointLayout;
    /**
     * Each label's index here equals its TextInfo id; entries are removed only all at once by
     * deleteAllTextViews.
     */
    private ArrayList<TextView> textViews;
    public static CanvasView drawScreen;
    private WindowManager windowManager;
    private RelativeLayout screen;
    private WindowManager.LayoutParams screenParams;
    private WindowManager.LayoutParams recordScreenParams;
    private WindowManager.LayoutParams toolboxParams;
    /**
     * Toolbox position and raw touch point at ACTION_DOWN; a release with the same position counts
     * as a click.
     */
    private int initialX;
    private int initialY;
    private float initialTouchX;
    private float initialTouchY;
    private Vibrator vibrator;
    private boolean isToolboxScreenshotClicked;

    /**
     * True while onConfigurationChanged reopens the color or text dialog, which then keeps the
     * settings remembered when it first opened, so Back still restores those.
     */
    private boolean isDialogReopened;
    /**
     * Drives the overlay's layout, the pencil icon and the notification action; only
     * activateDrawScreen and deactivateDrawScreen change it after setup.
     */
    private boolean isDrawingActive;
    private boolean isVertical;
    private boolean isOnClick;
    private boolean isPremium;
    private boolean skipClick;
    /**
     * Index of the label being edited in the text dialog, or -1 when a new label is being added.
     */
    private int clickedTextViewId;
    private int fontSizeOffset;
    /**
     * Last toolbox position from a drag, reused whenever the window params are rebuilt; 0 until
     * the first drag.
     */
    private int newX;
    private int newY;

    private Handler handler;

    private CustomScrollViewVertical scrollViewVertical;
    private CustomScrollViewHorizontal scrollViewHorizontal;

    private NotificationCompat.Builder mBuilder;
    private Notification notification;

    private Bitmap largeIcon;

    /**
     * Limits vibration to once per drag of the toolbox.
     */
    private boolean isVibrating;
    private ScreenOptions screenOptions;

    private int screenWidth;
    private int screenHeight;
    /**
     * Interval of the recording timer label updates.
     */
    public static final int TIMER_DELAY_MILLIS = 1000;
    private Handler timerHandler;
    private CheckBox fillCheckBox;
    private PDFGenerator pdfGenerator;

    private RelativeLayout recordOverlay;

    private String pdfSaveLocation;

    private Random random;
    
    private Toast toast;

    private PreferencesService preferencesService;
}
