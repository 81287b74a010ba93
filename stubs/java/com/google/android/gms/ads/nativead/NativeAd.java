// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves.
package com.google.android.gms.ads.nativead;

/**
 * Unlike the SDK's ad, this one has no headline, body, images or other assets to read.
 */
public class NativeAd {

    public void destroy() {
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
