/*
 * Wraps an ArrayAdapter of font names so that both the closed spinner and each dropdown row draw
 * their label in the font it names, by passing every view the superclass builds through FontUtils.
 */
package com.brisavan.screendrawlite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brisavan.screendraw.supportclasses.FontUtils;

import java.util.List;

/**
 * The font spinner's adapter: each font name is shown in its own font.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    public SpinnerAdapter(Context context, int resource, List<String> fonts) {
        super(context, resource, fonts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return applyFont(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return applyFont(position, super.getDropDownView(position, convertView, parent));
    }

    /**
     * The root of the resource layout must be a TextView, or this cast throws. getItem(position)
     * supplies the font name, which is both the text shown and the font applied.
     */
    private View applyFont(int position, View view) {
        FontUtils.applyFont(getContext(), (TextView) view, getItem(position));
        return view;
    }
}
