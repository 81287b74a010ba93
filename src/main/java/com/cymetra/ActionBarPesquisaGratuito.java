/*
 * Adds free-plan limits to the search screen. Item clicks are gated by CifraUtils.canAddToList for
 * the clicked item's kind. Server searches are gated by a stored release date: when
 * CifraUtils.isBeforeDate returns false for it and saved cifras exist, the query is parked in
 * pendingQuery and a rewarded-ad offer is shown. The ad starts loading as the dialog opens, and
 * the rewardPending and rewardedAd fields let whichever comes last, the load or the user's tap,
 * show the ad. Earning the reward renews the release date and runs the parked query through the
 * superclass.
 */
package com.cymetra;

import android.content.DialogInterface;
import android.os.Bundle;

import com.gardetix.ActionBarPesquisa;
import com.gardetix.modelo.ListItem;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.ItemListAdapter2;

import app.res.DrawableIds;
import app.res.ResourceIds;
import app.res.SubscriptionDialog;

import enums.AnalyticsEvent;
import enums.LimitMessages;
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
import app.core.RemoteConfigManager;
import app.core.AppPreferences;
import app.session.SubscriptionManager;

public class ActionBarPesquisaGratuito extends ActionBarPesquisa{
	
	/**
	 * Set when the user accepts the offer before the ad has loaded; onAdLoaded then shows the ad
	 * at once.
	 */
	private boolean rewardPending;
	/**
	 * Loaded ad waiting to be shown; it is cleared once shown or when a load fails.
	 */
	private RewardedAd rewardedAd;
	/**
	 * Query held back while the reward offer is open and replayed by handleSearchReward;
	 * cancelling leaves it unrun.
	 */
	private String pendingQuery;
	/**
	 * Assigned in onCreate and used as the context for all reward code, so showRewardAdOffer must
	 * not run before onCreate.
	 */
	protected ActionBarPesquisaGratuito activity2;
	
	// Overriden ------------------------------------------------------------------------------

	@Override
	public void onItemClick(Integer position) {

		try{
			ItemListAdapter2 adapter = (ItemListAdapter2)listResults.getAdapter();

			if(adapter.getItemCount() > 0){
				ListItem item = (ListItem)adapter.getItemAt(position);
				if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()){
					// The limit depends on the item's kind; when CifraUtils.canAddToList refuses,
					// the superclass click handling is skipped.
					if(!CifraUtils.canAddToList(item.getKind(),this)){
						SubscriptionDialog.showMessage(getString(ResourceIds.mensagem_gratuito), false, LimitMessages.mensagem_limite_funcionalidade, getSupportFragmentManager());
					}else{
						super.onItemClick(position);
					}
				}else{
					super.onItemClick(position);
				}
			}
		}catch(Exception e){
			CifraUtils.showToast(getString(ResourceIds.erro_inesperado), this);
			logger.error(e.getMessage(),e);
		}
    }
	
	// Protected overriden -----------------------------------------------------------------

	@Override
	protected void searchOnServer(String query){
		try{
			// All three conditions must hold for the gate: free plan, no recent purchase, and the
			// remote welcome-message setting enabled. With that setting off, free users search
			// without limit.
			if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase() && RemoteConfigManager.getInstance().fetchWelcomeMessage().isEnabled()){
				// The offer appears only when both the release-date check and the saved-cifras
				// check pass; otherwise the search runs at once.
				if(!CifraUtils.isBeforeDate(AppPreferences.getServerSearchReleaseDate(this)) && CifraUtils.hasSavedCifras()){
					pendingQuery = query;
					showRewardAdOffer(getString(ResourceIds.pesquisa_servidor_reward_unit_id), getString(ResourceIds.reward_pesquisa_servidor));
			    }else{
					super.searchOnServer(query);
				}
			}else{
				super.searchOnServer(query);
			}
		}catch(Exception e){
			logger.error(e.getMessage(),e);
		}
	}

	// Rewards ------------------------------------------------------------------------------------
	
	private void showRewardAdOffer(final String adUnitId, final String message){
		try{

			// Clears an acceptance left from an earlier offer, so this load does not show its ad
			// unasked.
			this.rewardPending = false;

			AdRequest adRequest = new AdRequest.Builder().build();

			RewardedAd.load(activity2, adUnitId, adRequest, new RewardedAdLoadCallback(){

				@Override
				public void onAdLoaded(RewardedAd ad) {

					rewardedAd = ad;

					rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback(){
						@Override
						public void onAdDismissedFullScreenContent(){}
						@Override
						public void onAdFailedToShowFullScreenContent(AdError error) {
							logger.error(error.getMessage());
						}
						@Override
						public void onAdShowedFullScreenContent() {
							// Dropping the reference once the ad is shown keeps the positive
							// button from showing the same ad a second time.
							rewardedAd = null;
						}
					});

					// the user already accepted the offer while the ad was loading
					if(rewardPending){
						AnalyticsLogger.getInstance().sendEvent(AnalyticsEvent.visualizar_reward_ad, adUnitId);
						rewardedAd.show(activity2, new OnUserEarnedRewardListener(){
							@Override
							public void onUserEarnedReward(RewardItem rewardItem){
								try{
									handleSearchReward(rewardItem);
								}catch(Exception e){
									try{
										logger.error(e.getMessage(), e);
									}catch(Exception ex){
										logger.error(ex.getMessage(), ex);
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
							// Without a network the user gets a blocking alert; any other failure
							// gets a toast, and the error code is logged.
							if(!CifraUtils.isNetworkAvailable(activity2)){
								androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity2);
								builder.setIcon(DrawableIds.drawable_iconealerta);
								builder.setTitle(getString(ResourceIds.aviso));
								builder.setCancelable(false);
								builder.setMessage(getString(ResourceIds.mensagem_nenhuma_conexao)).setPositiveButton(ResourceIds.ok, new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog, int id){}
								});
								builder.show();
							}else{
								CifraUtils.showToast(getString(ResourceIds.falha_visualizar_reward), activity2);
								logger.error("ActionBarPrincipalGratuito - " + adError.getMessage() + "\nError code: " + adError.getCode());
							}	
						}catch(Exception e){
							logger.error(e.getMessage(),e);
						}
					}catch(Exception e){
						logger.error(e.getMessage(),e);
					}
				}
			});

			androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(activity2);
			// If the ad is ready it is shown now; if not, rewardPending makes onAdLoaded show it
			// later, so one tap is enough either way.
			b.setMessage(message).setPositiveButton(activity2.getString(ResourceIds.assistir_anuncio), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int id){
					try{
						if(rewardedAd != null){
							AnalyticsLogger.getInstance().sendEvent(AnalyticsEvent.visualizar_reward_ad, adUnitId);
							rewardPending = false;
							rewardedAd.show(activity2, new OnUserEarnedRewardListener(){
								@Override
								public void onUserEarnedReward(RewardItem rewardItem){
									try{
										handleSearchReward(rewardItem);
									}catch(Exception e){
										try{
											logger.error(e.getMessage(), e);
										}catch(Exception ex){
											logger.error(ex.getMessage(), ex);
										}
									}
								}
							});
						}else{
							// the ad is not loaded yet: show it as soon as it arrives
							rewardPending = true;
						}
					}catch(Exception e){
						logger.error(e.getMessage(), e);
					}
				}
			});
			b.setNeutralButton(activity2.getString(ResourceIds.assinar), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int id){
					try{
						// Choosing to subscribe leaves pendingQuery unrun; it only sends an
						// analytics event and opens the main activity.
						AnalyticsLogger.getInstance().sendEvent(AnalyticsEvent.visualizar_assinaturas, "reward");
						CifraUtils.startMainActivity(activity2);
						dialog.cancel();
					}catch(Exception ex){
						logger.error(ex.getMessage(), ex);
					}
				}
			});

			b.setNegativeButton(activity2.getString(ResourceIds.cancelar), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int id){
					dialog.cancel();
				}
			});
			b.setIcon(DrawableIds.drawable_iconealerta);
			b.setTitle(activity2.getString(ResourceIds.versao_gratuita));
			// Not cancelable, so the offer can only be closed through one of its three buttons.
			b.setCancelable(false);
			b.show();

		}catch(Exception e){
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Acts only on a reward of type Reward_Pesquisa_Servidor, compared without case. It stores
	 * CifraUtils.getReferenceDate as the new release date, then calls super.searchOnServer so the
	 * parked query is not gated again.
	 */
	public void handleSearchReward(RewardItem rewardItem){
		try{
			if(rewardItem.getType().equalsIgnoreCase("Reward_Pesquisa_Servidor")){
				AppPreferences.setServerSearchReleaseDate(CifraUtils.getReferenceDate(), this);
				super.searchOnServer(pendingQuery);
			}
		}catch(Exception e){
			logger.error(e.getMessage(), e);
		}
	}

	// Activity lifecycle ---------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.activity2 = this;
	}
	
}
