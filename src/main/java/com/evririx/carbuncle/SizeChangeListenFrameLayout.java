/*
 * FrameLayout that passes every size change, new and old dimensions, to
 * FileBrowser.updateVideoLayout when its context is a FileBrowser; in any other context it acts as
 * a plain FrameLayout.
 */
package com.evririx.carbuncle;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SizeChangeListenFrameLayout extends FrameLayout {
    public SizeChangeListenFrameLayout(Context context) {
        super(context);
    }

    public SizeChangeListenFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizeChangeListenFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Context context = this.getContext();
        // Runs after the superclass handler, on every change including the first layout from 0 x
        // 0.
        if (context instanceof FileBrowser) {
            ((FileBrowser)context).updateVideoLayout(w, h, oldw, oldh);
        }
    }
}
