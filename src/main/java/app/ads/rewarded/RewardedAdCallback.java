package app.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;

/**
 * Abstract, so callers must subclass it; it adds no members to AdLoadCallback.
 */
public abstract class RewardedAdCallback extends AdLoadCallback<RewardedAd> {
}
