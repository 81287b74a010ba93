/*
 * Loads one full-screen interstitial ad when constructed and shows it on demand. The load callback
 * stores the ad in a field and attaches a full-screen callback. show checks that field, and the
 * showed callback clears it, so each loaded ad appears once.
 */
package app.core;

import android.app.Activity;

import com.gardetix.ApplicationCymeTra;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.apache.log4j.Logger;

import app.res.ResourceIds;

public class InterstitialAdManager {

    private final Logger logger = Logger.getLogger(InterstitialAdManager.class);

    private InterstitialAd interstitialAd;

    public static InterstitialAdManager getInstance() {
        if (instance == null) {
            instance = new InterstitialAdManager();
        }
        return instance;
    }

    private static InterstitialAdManager instance = null;

    /**
     * This constructor is public as well as used by getInstance, and every construction issues its
     * own load request for the ad unit named by the string resource.
     */
    public InterstitialAdManager() {

        try {
            AdRequest adRequest = new AdRequest.Builder().build();

            InterstitialAd.load(ApplicationCymeTra.getAppContext(), ApplicationCymeTra.getAppContext().getString(ResourceIds.resIdM),
                    adRequest, new InterstitialAdLoadCallback() {

                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            interstitialAd = ad;
                            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Only the constructor requests an ad, so after this the field
                                    // stays null and later show calls return without doing
                                    // anything.
                                    interstitialAd = null;
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // A failed load leaves no ad to show, so show then does nothing.
                            interstitialAd = null;
                        }
                    });

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    public void show(Activity activity) {
        try {
            // Skips the call when the load has not finished, has failed, or its ad was already
            // shown.
            if (interstitialAd != null) {
                interstitialAd.show(activity);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }
}
