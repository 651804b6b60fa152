/*
 * Stand-in for the Google Mobile Ads interstitial: the ad service is not rebuilt. Loading
 * reports loaded to the listener at once; show() shows nothing and only logs under the tag
 * "InterstitialAd".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private AdListener adListener;
    private String adUnitId;
    private boolean isLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        isLoaded = true;
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public void show() {
        Log.i("InterstitialAd", "show " + adUnitId);
    }
}
