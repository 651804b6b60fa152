/*
 * Stand-in for Google Analytics' Tracker: the analytics service is not rebuilt, and nothing is
 * sent anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Map;

public class Tracker {

    public Tracker(Context context) {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
