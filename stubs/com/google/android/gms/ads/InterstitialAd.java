// Stand-in for the ad SDK's InterstitialAd (stubs/): no network; a loaded request makes it
// loaded, and show() logs, closes at once and tells the listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * This stub is loaded at once; the SDK loads asynchronously.
     */
    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        Log.i("InterstitialAd", "shown " + adUnitId);
        loaded = false;
        if (listener != null) {
            // This stub calls it at once; the SDK waits until the user dismisses the ad.
            listener.onAdClosed();
        }
    }
}
