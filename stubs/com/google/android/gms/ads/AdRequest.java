package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's AdRequest, which is not served here. It carries nothing and shows
 * no ads.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
