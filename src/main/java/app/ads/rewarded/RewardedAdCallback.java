package app.ads.rewarded;

import ads.AdCallback;

/**
 * Abstract, so callers must subclass it; it adds no members to AdCallback.
 */
public abstract class RewardedAdCallback extends AdCallback {
}
