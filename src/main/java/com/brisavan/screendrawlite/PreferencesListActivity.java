/*
 * Builds a scrolling list of checkboxes at runtime from the inflated vertical toolbox layout, one
 * for each child that carries a tag. Each checkbox is bound to a boolean in the shared
 * PreferencesService singleton, and the toolbox layout itself is never shown. Every toggle is
 * written at once. When the activity really finishes, onPause asks the draw service held in
 * Memory.drawService to show and reinit its screen, so that field must be set while this activity
 * is open.
 */
package com.brisavan.screendrawlite;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brisavan.screendraw.supportclasses.Memory;
import com.brisavan.screendraw.supportclasses.PreferencesService;

/**
 * Chooses the toolbox buttons shown: one checkbox for each tagged toolbox view, whose tag is its
 * preference key. On leaving, the service rebuilds the toolbox with the chosen buttons.
 */
public class PreferencesListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final PreferencesService preferencesService = PreferencesService.getInstance();

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);

        // The layout is inflated with no parent only so its children and their tags can be read;
        // none of these views is added to the screen.
        ViewGroup toolbox = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.toolboxvertical, null).findViewById(R.id.toolboxLayout);
        for (int i = 0; i < toolbox.getChildCount(); i++) {
            View button = toolbox.getChildAt(i);
            // A child without a tag has no preference key, so it gets no checkbox.
            if (button.getTag() == null) {
                continue;
            }
            // Tags must be Strings; any other tag type makes this cast throw ClassCastException.
            final String key = (String) button.getTag();
            CheckBox checkBox = new CheckBox(this);
            // Example: "undoButton" is listed as "undo".
            checkBox.setText(key.replace("Button", ""));
            checkBox.setTag(key);
            // The saved state is applied before the listener is attached, so this initial
            // setChecked does not write the preference back.
            checkBox.setChecked(preferencesService.getBoolean(key));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // There is no separate save step: each toggle is stored as it happens.
                    preferencesService.setBoolean(key, isChecked);
                }
            });
            list.addView(checkBox);
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        setContentView(scrollView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing is false for a pause that is not an exit, such as another activity covering
        // this one, so the toolbox is rebuilt only when the user leaves the list.
        if (isFinishing()) {
            Memory.drawService.showAndReinitScreen();
        }
    }
}
