// Stand-in for the ad SDK's banner AdView (stubs/): no network; a loaded request shows a plain
// placeholder banner.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This stub ignores the request; the SDK loads over the network, asynchronously.
     */
    public void loadAd(AdRequest request) {
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFFFFF59D);
        setTextColor(0xFF000000);
        setText("Ad");
    }
}
