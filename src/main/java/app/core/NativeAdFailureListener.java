/*
 * Retries native ad loads for one unit after a failure while the cache's shared retryCount is
 * below 10, using a delayed task on a new thread.
 */
package app.core;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;

import java.util.List;

class NativeAdFailureListener extends AdListener {

    final NativeAdCache cache;
    final String adUnitId;
    final Integer limit;

    NativeAdFailureListener(NativeAdCache nativeAdCache, String s, Integer i) {
        super();
        this.cache = nativeAdCache;
        this.adUnitId = s;
        this.limit = i;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {

        super.onAdFailedToLoad(loadAdError);

        try {
            AdLoader adLoader = (AdLoader) cache.loaders.get(adUnitId);

            // When nothing loaded, the unit's three entries are removed so that loadAdsFor, called
            // by RetryDelayTask after 5 seconds, builds a fresh loader.
            if (!adLoader.isLoading() && ((List) cache.loadedAds.get(adUnitId)).size() == 0 && NativeAdCache.getRetryCount(cache) < 10) {

                cache.loadedAds.remove(adUnitId);
                cache.shownAds.remove(adUnitId);
                cache.loaders.remove(adUnitId);

                new Thread(new RetryDelayTask(this)).start();

            } else if (!adLoader.isLoading() &&
                    ((List) cache.loadedAds.get(adUnitId)).size() != cache.defaultLimit &&
                    NativeAdCache.getRetryCount(cache) < 10) {
                // When some ads loaded but not defaultLimit of them, RetryLoadTask asks the same
                // loader for the rest.
                new Thread(new RetryLoadTask(this, adLoader)).start();
            }

        } catch (Exception ex) {
            NativeAdCache.logger.error(ex.getMessage(), ex);
        }
    }
}
