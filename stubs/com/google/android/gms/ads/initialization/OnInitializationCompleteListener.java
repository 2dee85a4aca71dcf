// Stand-in for the ad service's SDK (not served by any registry here): it fetches nothing.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
