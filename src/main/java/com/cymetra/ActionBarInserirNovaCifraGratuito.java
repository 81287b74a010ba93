/*
 * Limits saving new cifras on the free plan. When the plan is GRATUITA, no recent purchase is
 * recorded and CifraUtils.isSaveQuotaAvailable returns false, a subscription message is shown.
 * onCreate only warns after the inherited setup, while saveSongFull shows the message instead of
 * calling the superclass save. Every other case saves normally, and exceptions are logged and
 * dropped.
 */
package com.cymetra;

import android.os.Bundle;

import com.gardetix.ActionBarInserirNovaCifra;
import com.gardetix.modelo.AppEdition;

import app.res.SubscriptionDialog;

import org.apache.log4j.Logger;

import enums.PlanType;
import enums.LimitMessages;

import app.core.CifraUtils;
import app.session.SubscriptionManager;
import app.res.ResourceIds;

public class ActionBarInserirNovaCifraGratuito extends ActionBarInserirNovaCifra{

	protected final Logger logger3 = Logger.getLogger(ActionBarInserirNovaCifraGratuito.class);
	
	// Overriden Public -------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()){
				if(!CifraUtils.isSaveQuotaAvailable(this)){
					SubscriptionDialog.showMessage(getString(ResourceIds.mensagem_gratuito), false, LimitMessages.mensagem_limite_funcionalidade, getSupportFragmentManager());
				}
			}
		}catch(Exception e){
			logger3.error(e.getMessage(),e);
		}
	}

	@Override
	public void saveSongFull() {
		try{
			if(AppEdition.getInstance2().getPlan() == PlanType.GRATUITA && !SubscriptionManager.getInstance().hasRecentPurchase()){
				// The quota is checked again at save time, since the warning in onCreate does not
				// stop the user from filling in the song.
				if(!CifraUtils.isSaveQuotaAvailable(this)){
					SubscriptionDialog.showMessage(getString(ResourceIds.mensagem_gratuito), false, LimitMessages.mensagem_limite_funcionalidade, getSupportFragmentManager());
				}else{
				    super.saveSongFull();
				}
		    }else{
			    super.saveSongFull();
		    }
		}catch(Exception e){
			logger3.error(e.getMessage(),e);
		}
		
	}

}
