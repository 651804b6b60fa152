package com.brisavan.screendraw.supportclasses;

/**
 * Which toolbox buttons are shown. The keys are the toolbox views' tags, and a button is shown
 * until it is switched off.
 */
public class PreferencesService {

    private static PreferencesService instance;

    public static PreferencesService getInstance() {
        if (instance == null) {
            instance = new PreferencesService();
        }
        return instance;
    }

    public boolean getBoolean(String key) {
        return Memory.preferences.getBoolean(key, true);
    }

    public void setBoolean(String key, boolean value) {
        Memory.preferences.edit().putBoolean(key, value).commit();
    }
}
