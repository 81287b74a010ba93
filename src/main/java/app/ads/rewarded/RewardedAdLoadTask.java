/*
 * Holds everything needed for one rewarded ad load from a plain AdRequest and performs it when
 * run() is called. It builds a zzbyx from the context and ad unit id and hands it the request's
 * internal form with the callback. An IllegalStateException is caught and passed to
 * zzbwf.zza(context).zzh under the tag "RewardedAd.load", so run() never throws it.
 */
package app.ads.rewarded;

import android.content.Context;

import com.google.android.gms.internal.ads.zzbwf;
import com.google.android.gms.internal.ads.zzbyx;

import ads.AdRequest;

final class RewardedAdLoadTask implements Runnable {

    private final Context context;
    private final String adUnitId;
    private final AdRequest request;
    private final RewardedAdCallback callback;

    RewardedAdLoadTask(Context context, String adUnitId, AdRequest request, RewardedAdCallback callback) {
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
            zzbwf.zza(context).zzh(e, "RewardedAd.load");
        }
    }
}
