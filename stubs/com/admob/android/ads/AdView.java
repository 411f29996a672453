/*
 * Stand-in for the AdMob ad view (ad service, not rebuilt): an empty view that requests and
 * shows no ads.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void requestFreshAd() {
    }

    public void setRequestInterval(int seconds) {
    }

    public void cleanup() {
    }
}
