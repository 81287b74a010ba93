/*
 * Caches native ads per ad unit ID and hands them out to the UI. Four maps share that key:
 * loadedAds holds unshown ads, shownAds holds ads already handed out, loaders holds each unit's
 * AdLoader and limits holds request sizes. loadAdsFor creates the entries and starts loading, and
 * pollAd moves ads from loaded to shown. A scheduled refreshAds drops aged ads and reloads empty
 * units, while NativeAdFailureListener retries failed loads using retryCount.
 */
package app.core;

import com.gardetix.ApplicationCymeTra;
import com.gardetix.modelo.AdItem;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

import org.apache.log4j.Logger;

import enums.EventType;
import app.res.ResourceIds;

public class NativeAdCache {

    protected static final Logger logger = Logger.getLogger(NativeAdCache.class);

    /**
     * loadAdsFor always creates the loadedAds and shownAds entries together, so code that finds
     * one entry assumes the other exists.
     */
    protected HashMap loadedAds;
    protected HashMap loaders;
    protected HashMap shownAds;
    protected HashMap limits;

    /**
     * The ad count taken from remote config, used for units missing from limits and as the target
     * count in NativeAdFailureListener.
     */
    public int defaultLimit;

    private static NativeAdCache instance = null;

    private boolean enabled = true;
    /**
     * Incremented by each retry task and reset to 0 after a completed batch;
     * NativeAdFailureListener stops retrying once it reaches 10.
     */
    private int retryCount = 0;

    private ScheduledExecutorService scheduler;
    private ScheduledFuture refreshTask;

    public static NativeAdCache getInstance() {
        if (instance == null) {
            instance = new NativeAdCache();
        }

        return instance;
    }

    private NativeAdCache() {
        try {
            loadedAds = new HashMap();
            shownAds = new HashMap();
            loaders = new HashMap();
            limits = new HashMap();

            // Must be read before initLimits, which copies it into several entries of limits.
            defaultLimit = RemoteConfigManager.getInstance().fetchWelcomeMessage().getNumber();
            initLimits();

            // Only these four units load at startup; the other units in limits get entries only
            // when loadAdsFor is called for them.
            loadAdsFor(ApplicationCymeTra.getAppContext().getString(ResourceIds.resIdLowerY));
            loadAdsFor(ApplicationCymeTra.getAppContext().getString(ResourceIds.resIdLowerZ));
            loadAdsFor(ApplicationCymeTra.getAppContext().getString(ResourceIds.resIdD));
            loadAdsFor(ApplicationCymeTra.getAppContext().getString(ResourceIds.resIdE));

            // Used in minutes as both the first delay and the gap between runs; with 30, the first
            // refresh comes 30 minutes after construction.
            Integer interval = RemoteConfigManager.getInstance().fetchWelcomeMessage().getRank();
            scheduler = Executors.newScheduledThreadPool(1);
            refreshTask = scheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    // Posted to the main looper so that refreshAds runs on the main thread rather
                    // than on the scheduler thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            refreshAds();
                        }
                    });
                }
            }, interval, interval, TimeUnit.MINUTES);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    static int getRetryCount(NativeAdCache cache) {
        return cache.retryCount;
    }

    static void setRetryCount(NativeAdCache cache, int retryCount) {
        cache.retryCount = retryCount;
    }

    private void refreshAds() {
        try {
            // Only units with a loader are refreshed, so a unit whose entries were removed for a
            // retry is skipped until loadAdsFor recreates it.
            Set keys = loaders.keySet();
            for (Object o : keys) {
                String key = (String) o;
                AdLoader loader = (AdLoader) loaders.get(key);

                Integer discarded = 0;

                List ads = (List) loadedAds.get(key);
                List shown = (List) shownAds.get(key);

                if (ads != null) {

                    for (int i = 0; i < ads.size(); i++) {
                        AdItem adItem = (AdItem) ads.get(i);
                        // An ad's age is measured in minutes from the time stored when the
                        // AdItem was created.
                        if (Minutes.minutesBetween(adItem.getItem(), DateTime.now()).getMinutes() >= RemoteConfigManager.getInstance().fetchWelcomeMessage().getScore()) {
                            // Unshown ads at or past the getScore age are dropped; each removal
                            // shifts later items down, so i-- rechecks the same index.
                            ads.remove(adItem);
                            discarded += 1;
                            i--;
                        }
                    }

                    // Shown ads use a separate age limit, getTotal, and add to the same discarded
                    // count.
                    for (int i = 0; i < shown.size(); i++) {
                        AdItem adItem = (AdItem) shown.get(i);
                        if (Minutes.minutesBetween(adItem.getItem(), DateTime.now()).getMinutes() >= RemoteConfigManager.getInstance().fetchWelcomeMessage().getTotal()) {
                            shown.remove(adItem);
                            discarded += 1;
                            i--;
                        }
                    }

                    Integer limit = getLimit(key);

                    // Expired ads shrink the next request: limit 5 with 2 discarded asks for 3,
                    // while 5 or more discarded keeps the request at 5 because the result is not
                    // positive.
                    Integer calculated = limit - discarded;
                    if (calculated > 0) {
                        limit = calculated;
                    }

                    // A reload happens only once every unshown ad is gone, and the shown list is
                    // cleared at the same time so reuse in pollAd draws only from the new batch.
                    if (ads.size() == 0) {
                        shown.clear();
                        loader.loadAds(new AdRequest.Builder().build(), limit);
                    }
                }
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Destroys every cached NativeAd, unshown and shown, when the cache is garbage collected.
        super.finalize();
        try {
            Set k1 = loadedAds.keySet();
            Iterator it1 = k1.iterator();
            while (it1.hasNext()) {
                String key = (String) it1.next();
                List ads = (List) loadedAds.get(key);
                Iterator ad_it = ads.iterator();
                while (ad_it.hasNext()) {
                    AdItem adItem = (AdItem) ad_it.next();
                    NativeAd ad = adItem.getNativeAd();
                    ad.destroy();
                }
            }

            Set k2 = shownAds.keySet();
            Iterator it2 = k2.iterator();
            while (it2.hasNext()) {
                String key = (String) it2.next();
                List shown = (List) shownAds.get(key);
                Iterator ad_it = shown.iterator();
                while (ad_it.hasNext()) {
                    AdItem adItem = (AdItem) ad_it.next();
                    NativeAd ad = adItem.getNativeAd();
                    ad.destroy();
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    public NativeAd pollAd(String adUnitId) {
        try {

            // A null list means loadAdsFor has not run for this unit, or its entries were removed
            // for a retry.
            List ads = (List) loadedAds.get(adUnitId);
            List shown = (List) shownAds.get(adUnitId);
            int count = 0;

            if (ads == null) {
                return null;
            } else if (ads.size() > 0) {
                // The ad at index 0, the earliest one stored, is handed out and moved to the shown
                // list.
                AdItem adItem = (AdItem) ads.get(count);
                NativeAd result = adItem.getNativeAd();
                shown.add(adItem);
                ads.remove(adItem);
                return result;
            } else if (shown.size() > 0) {
                // With nothing unshown, an already shown ad is reused, and
                // CifraUtils.randomBetween picks its index.
                int randomIndex = CifraUtils.randomBetween(0, shown.size());
                AdItem adItem = (AdItem) shown.get(randomIndex);
                NativeAd result = adItem.getNativeAd();
                Integer limit = getLimit(adUnitId);
                // Once as many ads have been shown as the limit allows, one more is requested:
                // with limit 1 and one shown ad, 1 <= 1 triggers a load of 1.
                if (limit <= shown.size()) {
                    AdLoader loader = (AdLoader) loaders.get(adUnitId);
                    loader.loadAds(new AdRequest.Builder().build(), 1);
                }
                return result;
            }

            return null;

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Returns the unit's entry in limits, or defaultLimit when the unit has none or the lookup
     * throws.
     */
    public Integer getLimit(String adUnitId) {
        try {
            Integer result = (Integer) limits.get(adUnitId);
            if (result != null) {
                return result;
            } else {
                return defaultLimit;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return defaultLimit;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void loadAdsFor(final String adUnitId) {

        try {

            // An existing entry means the unit is already set up, so repeated calls do not create
            // a second loader.
            if (loadedAds.get(adUnitId) != null) {
                return;
            }

            final Integer limit = getLimit(adUnitId);

            // Empty lists are stored before loading starts so that the load callback has a list to
            // add to.
            loadedAds.put(adUnitId, new ArrayList());
            shownAds.put(adUnitId, new ArrayList());

            // Successful loads are stored by the callback below. Failures go to
            // NativeAdFailureListener, which gets this cache, the unit ID and the limit to drive
            // retries.
            AdLoader loader = new AdLoader.Builder(ApplicationCymeTra.getAppContext(), adUnitId)
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {

                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            try {
                                AdLoader adLoader = (AdLoader) loaders.get(adUnitId);

                                AdItem adItem = new AdItem(DateTime.now(), nativeAd);
                                ((List) loadedAds.get(adUnitId)).add(adItem);

                                // While the loader is still fetching more ads of a batch, each ad
                                // is only stored; the broadcast and the counter reset happen once,
                                // for the ad that arrives after loading stops.
                                if (adLoader.isLoading()) {
                                    return;
                                }

                                List<Object> objects = new ArrayList<Object>();
                                objects.add(adUnitId);
                                CifraEventBroadcaster.getInstance().broadcastList(EventType.carregou_native_ads, objects);

                                retryCount = 0;

                            } catch (Exception ex) {
                                logger.error(ex.getMessage(), ex);
                            }
                        }
                    })
                    .withAdListener(new NativeAdFailureListener(this, adUnitId, limit))
                    .withNativeAdOptions(new NativeAdOptions.Builder().build()).build();

            // Requests up to limit ads in one batch; the loader is then registered in loaders,
            // where the callbacks read it back.
            loader.loadAds(new AdRequest.Builder().build(), limit);

            loaders.put(adUnitId, loader);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Broadcasts exibir_anuncios or remover_anuncios so that observers can show or remove ads; the
     * flag itself does not stop pollAd or loading.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (this.enabled) {
            CifraEventBroadcaster.getInstance().broadcast(EventType.exibir_anuncios);
        } else {
            CifraEventBroadcaster.getInstance().broadcast(EventType.remover_anuncios);
        }
    }

    /**
     * Units set to 1 request a single ad per batch, and the rest use defaultLimit; units absent
     * here also fall back to defaultLimit through getLimit.
     */
    public void initLimits() {

        try {
            limits.put(ApplicationCymeTra.getAppContext().getString(ResourceIds.resIdLowerY), defaultLimit);
            limits.put(ApplicationCymeTra.getAppContext().getString(ResourceIds.resIdLowerZ), defaultLimit);
            limits.put(ApplicationCymeTra.getAppContext().getString(ResourceIds.resIdA), 1);
            limits.put(ApplicationCymeTra.getAppContext().getString(ResourceIds.resIdB), defaultLimit);
            limits.put(ApplicationCymeTra.getAppContext().getString(ResourceIds.resIdLowerW), 1);
            limits.put(ApplicationCymeTra.getAppContext().getString(ResourceIds.resIdLowerV), 1);
            limits.put(ApplicationCymeTra.getAppContext().getString(ResourceIds.resIdC), defaultLimit);
            limits.put(ApplicationCymeTra.getAppContext().getString(ResourceIds.resIdD), 1);
            limits.put(ApplicationCymeTra.getAppContext().getString(ResourceIds.resIdF), 1);
            limits.put(ApplicationCymeTra.getAppContext().getString(ResourceIds.resIdE), 1);
            limits.put(ApplicationCymeTra.getAppContext().getString(ResourceIds.resIdLowerX), defaultLimit);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

    }
}
