/*
 * Defers one rewarded ad load built from an AdRequestBuilder until run() is called. run() creates
 * a zzbyx from the stored context and ad unit id and passes it the builder's internal request and
 * the callback. An IllegalStateException from that call goes to zzbwf.zza(context).zzh, tagged
 * "RewardedAd.loadAdManager", instead of leaving run().
 */
package app.ads.rewarded;

import android.content.Context;

import com.google.android.gms.internal.ads.zzbwf;
import com.google.android.gms.internal.ads.zzbyx;

import admanager.AdRequestBuilder;

final class RewardedAdLoadManagerTask implements Runnable {

    private final Context context;
    private final String adUnitId;
    private final AdRequestBuilder request;
    private final RewardedAdCallback callback;

    RewardedAdLoadManagerTask(Context context, String adUnitId, AdRequestBuilder request, RewardedAdCallback callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            new zzbyx(context, adUnitId).zza(request.getInternalRequest(), callback);
        } catch (IllegalStateException e) {
            zzbwf.zza(context).zzh(e, "RewardedAd.loadAdManager");
        }
    }
}
