/*
 * Waits 5 seconds on its own thread, increases the cache's retryCount, then calls loadAdsFor to
 * rebuild the unit that NativeAdFailureListener removed.
 */
package app.core;

class RetryDelayTask implements Runnable {

    final NativeAdFailureListener listener;

    RetryDelayTask(NativeAdFailureListener nativeAdFailureListener) {
        this.listener = nativeAdFailureListener;
    }

    public void run() {
        try {
            Thread.sleep(5000);
            NativeAdCache.setRetryCount(listener.cache, NativeAdCache.getRetryCount(listener.cache) + 1);
            listener.cache.loadAdsFor(listener.adUnitId);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
