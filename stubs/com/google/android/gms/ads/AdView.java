// Stand-in for the ad service's SDK (not served by any registry here): an empty view that
// fetches nothing and, holding no ad, takes no room.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /**
     * Does nothing, unlike the SDK, which requests an ad.
     */
    public void loadAd(AdRequest adRequest) {
    }

    public void destroy() {
    }
}
