// Stand-in for the ad service's SDK (not served by any registry here): it fetches nothing.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
