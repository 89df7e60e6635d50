package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the ad SDK's initialization status, which is not served here. It holds nothing.
 */
public interface InitializationStatus {
}
