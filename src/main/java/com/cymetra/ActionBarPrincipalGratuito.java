/*
 * Puts four data-transfer actions of the main screen behind a rewarded ad for free-plan users
 * without a recent purchase: exporting and importing a backup, and exporting and importing
 * setlists. Each override shows an offer with its own ad unit id and the shared reward message,
 * while paid users go straight to the superclass. The action that finally runs is chosen in
 * handleReward by the reward type the ad delivers, not by which override asked. The setlist
 * argument travels from the request to the reward through the pendingSetlist field. The ad loads
 * while the offer dialog is open, and rewardPending lets a tap made before the load finishes still
 * show the ad.
 */
package com.cymetra;

import android.content.DialogInterface;

import com.gardetix.ActionBarPrincipal;
import com.gardetix.modelo.AppEdition;

import app.res.DrawableIds;
import app.res.ResourceIds;

import enums.AnalyticsEvent;
import enums.FavoritesAction;
import enums.PlanType;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import app.core.AnalyticsLogger;
import app.core.CifraUtils;
import app.session.SubscriptionManager;

public class ActionBarPrincipalGratuito extends ActionBarPrincipal{
	
	/**
	 * True once the user has accepted while the ad is still loading; read by onAdLoaded.
	 */
	private boolean rewardPending;
	/**
	 * Ad ready to show; it is null before the load, after a failed load and after the ad is shown.
	 */
	private RewardedAd rewardedAd;

	/**
	 * Setlist action saved by exportFavoritos or importFavoritos for handleReward. The backup
	 * paths neither set nor read it, so it may still hold a value from an earlier setlist request.
	 */
	private FavoritesAction pendingSetlist;

	// Reward -------------------------------------------------------------------------------------------

	private void showRewardAdOffer(final String adUnitId, final String message){
		try{

			// Reset per offer, so an earlier acceptance cannot auto-show this ad and an earlier
			// offer's ad cannot be shown for this one.
			this.rewardPending = false;
			this.rewardedAd = null;

			AdRequest adRequest = new AdRequest.Builder().build();

			// Loading starts before the dialog is built, so the ad may arrive before, during or
			// after the user's choice.
			RewardedAd.load(context, adUnitId, adRequest, new RewardedAdLoadCallback(){

				@Override
				public void onAdLoaded(RewardedAd ad) {

					rewardedAd = ad;

					rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback(){

						@Override
						public void onAdDismissedFullScreenContent(){}
						@Override
						public void onAdFailedToShowFullScreenContent(AdError error) {
							log.error(error.getMessage());
						}
						@Override
						public void onAdShowedFullScreenContent() {
							// Cleared once shown, so a second tap cannot replay an ad that has
							// already been displayed.
							rewardedAd = null;
						}

					});

					// the user already accepted the offer while the ad was loading
					if(rewardPending){
						AnalyticsLogger.getInstance().sendEvent(AnalyticsEvent.visualizar_reward_ad, adUnitId);
						rewardedAd.show(context, new OnUserEarnedRewardListener(){
							@Override
							public void onUserEarnedReward(RewardItem rewardItem){
								try{
									handleReward(rewardItem);
								}catch(Exception e){
									try{
										log.error(e.getMessage(), e);
									}catch(Exception ex){
										log.error(ex.getMessage(), ex);
									}
								}
							}
						});
					}
				}

				@Override
				public void onAdFailedToLoad(LoadAdError adError){
					try{
						rewardedAd = null;
						try{
							// A missing network gets a modal alert with a single OK button; any
							// other failure gets a toast and a log line with the ad error's
							// message and code.
							if(!CifraUtils.isNetworkAvailable(context)){
								androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
								builder.setIcon(DrawableIds.drawable_iconealerta);
								builder.setTitle(getString(ResourceIds.aviso));
								builder.setCancelable(false);
								builder.setMessage(getString(ResourceIds.mensagem_nenhuma_conexao)).setPositiveButton(ResourceIds.ok, new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog, int id){}
								});
								builder.show();
							}else{
								CifraUtils.showToast(getString(ResourceIds.falha_visualizar_reward), context);
								log.error("ActionBarPrincipalGratuito - " + adError.getMessage() + "\nError code: " + adError.getCode());
							}	
						}catch(Exception e){
							log.error(e.getMessage(),e);
						}
					}catch(Exception e){
						log.error(e.getMessage(),e);
					}
				}

			});

			androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(context);
			b.setMessage(message).setPositiveButton(context.getString(ResourceIds.assistir_anuncio), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int id){
					try{
						// Either shows the ready ad now or sets rewardPending so onAdLoaded shows
						// it. If the load then fails, the flag stays true until the next offer
						// resets it.
						if(rewardedAd != null){
							AnalyticsLogger.getInstance().sendEvent(AnalyticsEvent.visualizar_reward_ad, adUnitId);
							rewardPending = false;
							rewardedAd.show(context, new OnUserEarnedRewardListener(){
								@Override
								public void onUserEarnedReward(RewardItem rewardItem){
									try{
										handleReward(rewardItem);
									}catch(Exception e){
										try{
											log.error(e.getMessage(), e);
										}catch(Exception ex){
											log.error(ex.getMessage(), ex);
										}
									}
								}
							});
						}else{
							// the ad is not loaded yet: show it as soon as it arrives
							rewardPending = true;
						}
					}catch(Exception e){
						log.error(e.getMessage(), e);
					}
				}
			});
			b.setNeutralButton(context.getString(ResourceIds.assinar), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int id){
					try{
						// Choosing to subscribe sends an analytics event tagged reward and opens
						// the main activity; the requested action is not run.
						AnalyticsLogger.getInstance().sendEvent(AnalyticsEvent.visualizar_assinaturas, "reward");
						CifraUtils.startMainActivity(context);
						dialog.cancel();
					}catch(Exception ex){
						log.error(ex.getMessage(), ex);
					}
				}
			});

			b.setNegativeButton(context.getString(ResourceIds.cancelar), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int id){
					dialog.cancel();
				}
			});
			b.setIcon(DrawableIds.drawable_iconealerta);
			b.setTitle(context.getString(ResourceIds.versao_gratuita));
			b.setCancelable(false);
			b.show();

		}catch(Exception e){
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Dispatches on the reward type, ignoring case, to the superclass action, so the free-plan
	 * gate in the overrides is not hit again. For example, exportFavoritos(fa) stores fa, the ad
	 * reports Reward_Setlist_Exportar, and super.exportFavoritos(fa) runs. An unknown type does
	 * nothing.
	 */
	public void handleReward(RewardItem rewardItem){
		try{
			if(rewardItem.getType().equalsIgnoreCase("Reward_Backup_Exportar")){
				super.startBackup();
			}else if(rewardItem.getType().equalsIgnoreCase("Reward_Backup_Importar")){
				super.importBackup();
			}else if(rewardItem.getType().equalsIgnoreCase("Reward_Setlist_Exportar")){
				super.exportFavoritos(pendingSetlist);
			}else if(rewardItem.getType().equalsIgnoreCase("Reward_Setlist_Importar")){
				super.importFavoritos(pendingSetlist);
			}
		}catch(Exception e){
			log.error(e.getMessage(), e);
		}
	}

	// Overriden -------------------------------------------------------------------------------------------------------

	@Override
	protected void importBackup(){
		try{
			// Free users without a recent purchase get the offer instead, and the backup import
			// then runs only from handleReward.
			if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()){
				showRewardAdOffer(getString(ResourceIds.importar_backup_unit_id), getString(ResourceIds.reward_mensagem));
			}else{
				super.importBackup();
			}
		}catch(Exception e){
			log.error(e.getMessage(), e);
		}
	}

	@Override
	protected void exportFavoritos(FavoritesAction fa){
		try{
			if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()){
				// The setlist is stored before the offer, since the reward callback has no other
				// way to reach fa.
				this.pendingSetlist = fa;
				showRewardAdOffer(getString(ResourceIds.exportar_setlist_unit_id), getString(ResourceIds.reward_mensagem));
			}else{
				super.exportFavoritos(fa);
			}
		}catch(Exception e){
			log.error(e.getMessage(), e);
		}
	}

	@Override
	protected void importFavoritos(FavoritesAction fa){
		try{
			if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()){
				this.pendingSetlist = fa;
				showRewardAdOffer(getString(ResourceIds.importar_setlist_unit_id), getString(ResourceIds.reward_mensagem));
			}else{
				super.importFavoritos(fa);
			}
		}catch(Exception e){
			log.error(e.getMessage(), e);
		}
	}

	@Override
	protected void startBackup(){
		try{
			if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()){
				showRewardAdOffer(getString(ResourceIds.exportar_backup_unit_id), getString(ResourceIds.reward_mensagem));
			}else{
				super.startBackup();
			}
		}catch(Exception e){
			log.error(e.getMessage(), e);
		}
	}

}
