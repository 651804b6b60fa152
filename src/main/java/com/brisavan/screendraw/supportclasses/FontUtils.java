package com.brisavan.screendraw.supportclasses;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fonts shipped in assets/fonts, named by their file name without ".ttf".
 */
public class FontUtils {

    private static final String FONT_FOLDER = "fonts";
    private static final Map<String, Typeface> fonts = new HashMap<>();

    public static void initMap(Context context) {
        if (!fonts.isEmpty()) {
            return;
        }
        try {
            for (String file : context.getAssets().list(FONT_FOLDER)) {
                fonts.put(file.replace(".ttf", ""), Typeface.createFromAsset(context.getAssets(), FONT_FOLDER + "/" + file));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static List<String> getFonts(Context context) {
        initMap(context);
        List<String> names = new ArrayList<>(fonts.keySet());
        Collections.sort(names);
        return names;
    }

    /**
     * An unknown name leaves the view's typeface as it is.
     */
    public static void applyFont(Context context, TextView textView, String font) {
        initMap(context);
        if (fonts.containsKey(font)) {
            textView.setTypeface(fonts.get(font));
        }
    }
}
