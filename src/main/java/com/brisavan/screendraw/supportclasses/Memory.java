package com.brisavan.screendraw.supportclasses;

import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.brisavan.screendrawlite.DrawService;

/**
 * Static state shared by the service, its activities and the support views. Colors are
 * "#AARRGGBB" strings; the values here are the defaults until DrawService loads the saved ones.
 */
public class Memory {

    public static Context context;
    public static SharedPreferences preferences;

    public static String STROKE_COLOR = "#FFE53935";
    public static String TOOLBOX_COLOR = "#CC37474F";
    public static String ICON_COLOR = "#E6FFFFFF";
    public static String FONT_COLOR = "#FF1E88E5";
    public static String FONT = "DejaVuSans";
    public static int STROKE_WIDTH = 10;
    public static int ICON_SIZE = 0;
    public static int FONT_SIZE = 24;
    public static int FONT_ROTATION = 0;
    /**
     * 0 to 9, for 10 to 100 % of the page.
     */
    public static int PDF_SIZE = 9;

    /**
     * The values before a dialog opened, which Back restores.
     */
    public static String STROKE_COLOR_OLD;
    public static String TOOLBOX_COLOR_OLD;
    public static String ICON_COLOR_OLD;
    public static String FONT_COLOR_OLD;
    public static String FONT_OLD;
    public static String SHAPE_OLD;
    public static int STROKE_WIDTH_OLD;
    public static int ICON_SIZE_OLD;
    public static int FONT_SIZE_OLD;
    public static int FONT_ROTATION_OLD;
    public static int PDF_SIZE_OLD;

    /**
     * Exactly one of these names the color that the color picker and the opacity bar change.
     */
    public static boolean isStrokeColor = true;
    public static boolean isToolboxColor;
    public static boolean isIconColor;
    public static boolean isFontColor;

    public static boolean isEraseMode;
    public static boolean isRecording;
    public static boolean isServiceRunning;
    public static int clickCount;

    public static String filePath;
    public static String videoOutputFile;

    public static Circle circleView;
    public static TextView previewTextView;
    public static View toolboxLayoutVertical;
    public static View toolboxLayoutHorizontal;

    /**
     * MainActivity's binding to the service, made on the application context.
     */
    public static ServiceConnection serviceConnection;
    public static DrawService drawService;

    /**
     * Example: "#80FF0000" has alpha 128, which gives 50.
     */
    public static int getIntTransparencyFromColor(String color) {
        return Math.round(Color.alpha(Color.parseColor(color)) * 100 / 255f);
    }

    /**
     * Sets the alpha of the active color. Example: 0.5 on "#FFFF0000" gives "#80FF0000".
     */
    public static void setTransparency(double transparency) {
        setActiveColorString(withAlpha(Color.parseColor(getActiveColorString()), (int) Math.round(transparency * 255)));
    }

    /**
     * Takes the RGB of a picked color and keeps the active color's alpha.
     */
    public static void setActiveColor(int color) {
        setActiveColorString(withAlpha(color, Color.alpha(Color.parseColor(getActiveColorString()))));
    }

    private static String getActiveColorString() {
        if (isStrokeColor) {
            return STROKE_COLOR;
        } else if (isToolboxColor) {
            return TOOLBOX_COLOR;
        } else if (isIconColor) {
            return ICON_COLOR;
        }
        return FONT_COLOR;
    }

    private static void setActiveColorString(String color) {
        if (isStrokeColor) {
            STROKE_COLOR = color;
        } else if (isToolboxColor) {
            TOOLBOX_COLOR = color;
        } else if (isIconColor) {
            ICON_COLOR = color;
        } else {
            FONT_COLOR = color;
        }
    }

    private static String withAlpha(int color, int alpha) {
        return String.format("#%02X%06X", alpha, 0xFFFFFF & color);
    }

    /**
     * Undoes MainActivity's binding, so the service can stop.
     */
    public static void unbind() {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
        drawService = null;
    }
}
