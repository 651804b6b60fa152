package com.brisavan.screendrawlite;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Keeps one analytics tracker for each TrackerName.
 */
public class MyApplication extends Application {

    /**
     * APP_TRACKER is the tracker used by the app's own screens.
     */
    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> trackers = new HashMap<>();

    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {
            trackers.put(trackerId, new Tracker(this));
        }
        return trackers.get(trackerId);
    }
}
