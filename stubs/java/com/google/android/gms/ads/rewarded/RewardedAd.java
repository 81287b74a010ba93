// Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves.
// A load delivers a plain placeholder ad on the main thread for the ad units configured below;
// showing it grants the reward configured for its unit, as the ad console would.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

import java.util.Map;

public class RewardedAd {

    // ad unit id -> reward type
    private static final Map<String, String> REWARDS = Map.of(
            "ca-app-pub-0000000000000000/3000000002", "Reward_Backup_Exportar",
            "ca-app-pub-0000000000000000/3000000003", "Reward_Backup_Importar",
            "ca-app-pub-0000000000000000/3000000004", "Reward_Setlist_Exportar",
            "ca-app-pub-0000000000000000/3000000005", "Reward_Setlist_Importar",
            "ca-app-pub-0000000000000000/3000000001", "Reward_Pesquisa_Servidor");

    private final String rewardType;
    private FullScreenContentCallback callback;

    private RewardedAd(String rewardType) {
        this.rewardType = rewardType;
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        String rewardType = REWARDS.get(adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (rewardType == null) {
                // An ad unit absent from REWARDS fails to load with code 3, the SDK's no-fill
                // code.
                loadCallback.onAdFailedToLoad(new LoadAdError(3, "No fill."));
            } else {
                loadCallback.onAdLoaded(new RewardedAd(rewardType));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
        }
        // Every show grants the reward, even with no content callback set.
        listener.onUserEarnedReward(() -> rewardType);
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
    }
}
