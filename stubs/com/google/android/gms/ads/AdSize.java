// Stand-in for the ad service's SDK (not served by any registry here): it fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    /**
     * The width is ignored here, unlike in the SDK.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
