/*
 * Ad-supported FileBrowser using the Google Mobile Ads library: a banner loads at startup, and an
 * interstitial is kept loaded and shown now and then when playback stops. The menu adds an entry
 * that opens the store page.
 */
package com.evririx.carbuncle;

import android.os.Bundle;
import android.view.MenuItem;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

public class MainFreeActivity extends FileBrowser {
    private Random random;
    private InterstitialAd interstitial;

    private void requestInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
    }

    /**
     * Shows the interstitial with probability one in three, and only if one has finished loading;
     * otherwise that chance passes.
     */
    public void showAdRandomly() {
        if (0 == random.nextInt(3)) {
            if (interstitial.isLoaded()) {
                interstitial.show();
            }
        }
    }

    @Override
    public void onPlaybackStopped() {
        this.showAdRandomly();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.random = new Random(System.currentTimeMillis());
        this.interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getResources().getString(
                R.string.ad_unit_id));
        this.requestInterstitial();
        // Each closed interstitial triggers a new request, so one is ready for the next playback
        // stop.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                MainFreeActivity.this.requestInterstitial();
            }
        });
        // The R.id.ad view must be in the layout that the superclass onCreate sets up.
        AdView adView = this.findViewById(R.id.ad);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Handles the ex-version menu item here and passes every other item to FileBrowser.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
        case R.id.menu_show_ex_version:
            this.openMarketPage();
            ret = true;
            break;
        default:
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
