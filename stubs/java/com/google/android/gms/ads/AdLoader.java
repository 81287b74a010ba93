// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves.
// Every load delivers plain placeholder native ads on the main thread, one callback per ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.concurrent.atomic.AtomicInteger;

public class AdLoader {

    private final NativeAd.OnNativeAdLoadedListener listener;
    private final AtomicInteger pending = new AtomicInteger();

    private AdLoader(NativeAd.OnNativeAdLoadedListener listener) {
        this.listener = listener;
    }

    public boolean isLoading() {
        return pending.get() > 0;
    }

    public void loadAd(AdRequest request) {
        loadAds(request, 1);
    }

    /**
     * Unlike the SDK, no load ever fails and the request is ignored; isLoading is true until every
     * posted ad has been handed over.
     */
    public void loadAds(AdRequest request, int count) {
        Handler main = new Handler(Looper.getMainLooper());
        for (int i = 0; i < count; i++) {
            pending.incrementAndGet();
            main.post(() -> {
                pending.decrementAndGet();
                listener.onNativeAdLoaded(new NativeAd());
            });
        }
    }

    public static class Builder {

        private NativeAd.OnNativeAdLoadedListener listener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withAdListener(AdListener adListener) {
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(listener);
        }
    }
}
