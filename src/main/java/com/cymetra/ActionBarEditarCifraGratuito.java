/*
 * Gates chord editing behind a quota for users on the free plan. Each override first checks that
 * the plan is GRATUITA and that SubscriptionManager reports no recent purchase, and only then
 * consults CifraUtils.isEditionQuotaAvailable; when that returns false, a subscription message is
 * shown. Paid users, recent buyers and free users with quota left get the inherited behaviour
 * unchanged. onCreate only warns and never blocks the screen, and every method logs and swallows
 * exceptions.
 */
package com.cymetra;

import android.os.Bundle;

import com.gardetix.ActionBarEditarCifra;
import com.gardetix.modelo.AppEdition;

import app.res.SubscriptionDialog;

import org.apache.log4j.Logger;

import enums.PlanType;
import enums.LimitMessages;

import app.core.CifraUtils;
import app.session.SubscriptionManager;
import app.res.ResourceIds;

public class ActionBarEditarCifraGratuito extends ActionBarEditarCifra{

	protected final Logger logger2 = Logger.getLogger(ActionBarEditarCifraGratuito.class);

	@Override
	protected void saveChordsFull() {
		try{
			// When the quota is spent, super.saveChordsFull is never called, so nothing is saved
			// and the dialog is the only outcome.
			if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()){
				if(!CifraUtils.isEditionQuotaAvailable(this)){
					SubscriptionDialog.showMessage(getString(ResourceIds.mensagem_gratuito), false, LimitMessages.mensagem_limite_funcionalidade, getSupportFragmentManager());
				}else{
				    super.saveChordsFull();
				}
		    }else{
			    super.saveChordsFull();
		    }	
		}catch(Exception e){
			logger2.error(e.getMessage(),e);
		}
	}

	@Override
	protected void showSaveDialogFull(String songNotationSelected) {
		try{
			if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()){
				// Same gate as saveChordsFull, so the save dialog cannot be opened to get round an
				// exhausted quota.
				if(!CifraUtils.isEditionQuotaAvailable(this)){
					SubscriptionDialog.showMessage(getString(ResourceIds.mensagem_gratuito), false, LimitMessages.mensagem_limite_funcionalidade, getSupportFragmentManager());
				}else{
					super.showSaveDialogFull(songNotationSelected);
				}
		    }else{
				super.showSaveDialogFull(songNotationSelected);
		    }
		}catch(Exception e){
			logger2.error(e.getMessage(),e);
		}
	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before the check so the inherited screen and its fragment manager exist when the
		// dialog is shown over it.
		super.onCreate(savedInstanceState);
		try{
			if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()){
				if(!CifraUtils.isEditionQuotaAvailable(this)){
					SubscriptionDialog.showMessage(getString(ResourceIds.mensagem_gratuito), false, LimitMessages.mensagem_limite_funcionalidade, getSupportFragmentManager());
				}
			}
		}catch(Exception e){
			logger2.error(e.getMessage(),e);
		}
	}
	
}
