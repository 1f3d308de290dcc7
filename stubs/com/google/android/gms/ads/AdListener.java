// Stand-in for the ad SDK's AdListener (stubs/): onAdClosed() is called when an interstitial is
// closed.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
