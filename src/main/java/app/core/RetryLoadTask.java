/*
 * Waits 5 seconds on its own thread, increases retryCount, then asks the existing loader for the
 * ads still missing.
 */
package app.core;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;

import java.util.List;

class RetryLoadTask implements Runnable {

    final NativeAdFailureListener listener;
    final AdLoader loader;

    RetryLoadTask(NativeAdFailureListener nativeAdFailureListener, AdLoader adLoader) {
        this.listener = nativeAdFailureListener;
        this.loader = adLoader;
    }

    public void run() {
        try {
            Thread.sleep(5000);
            NativeAdCache.setRetryCount(listener.cache, NativeAdCache.getRetryCount(listener.cache) + 1);
            // Requests limit minus the ads already cached: with limit 3 and 1 cached, it asks for
            // 2.
            loader.loadAds(new AdRequest.Builder().build(),
                    listener.limit - ((List) listener.cache.loadedAds.get(listener.adUnitId)).size());
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
