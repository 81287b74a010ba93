/*
 * Shows a fixed list of subscription benefits and, once billing answers, the plans the user can
 * buy, reacting to events from the shared CifraEventBroadcaster. onCreate builds the action bar
 * and list, fills the benefits, registers this activity as an observer, initializes
 * SubscriptionManager if billing is not ready yet and asks it for SKU details. The answer comes
 * back through update(): a details event hides the progress overlay, rebuilds the plan list and
 * may show the active-subscription dialog; an error event shows an alert; an active-subscription
 * event closes the screen. onDestroy removes the observer again.
 */
package com.gardetix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import enums.EventType;

import com.cymetra.R;
import com.gardetix.modelo.ActionEvent;
import com.gardetix.modelo.PlanItem;
import com.gardetix.modelo.Benefit;
import com.gardetix.modelo.BenefitAdapter;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.obnotia.inapp.SkuDetalhe;

import app.session.SubscriptionManager;

import app.core.CifraUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * Subscription benefits screen. It observes CifraEventBroadcaster, and subscriptions stays null until the
 * billing details event arrives in update().
 */
public class ActionBarAssinaturaVantagem extends AppCompatActivity implements Observer
{
	private final Logger logger = Logger.getLogger(ActionBarAssinaturaVantagem.class);	
	/**
	 * Progress overlay found in onCreate; update() hides it when either the details event or the
	 * error event arrives, so it stays visible until billing answers.
	 */
	private RelativeLayout progressLayout;
	/**
	 * Read by showActiveDialog, which runs right after loadSubscriptions in update(), so the list
	 * is always rebuilt before it is searched.
	 */
	private List<PlanItem> subscriptions;
	/**
	 * Assigned in onCreate before loadBenefits runs; loadBenefits needs it non-null, otherwise the
	 * exception is caught and the load-problem alert is shown.
	 */
	protected RecyclerView recyclerView;
	
	/**
	 * Builds the benefit texts in memory, wraps them in a BenefitAdapter and attaches it with a
	 * vertical, non-reversed LinearLayoutManager. It needs no billing data, so onCreate calls it
	 * before any SKU request. Any failure is logged and reported with the same alert used for
	 * subscription loading problems.
	 */
	private void loadBenefits()
	{
		try
		{
			List<Benefit> benefits = new ArrayList<Benefit>();
			
			// Criar object Benefit e carregar no RecyclerView através do Adapter
			Benefit b = new Benefit("Repertórios Ilimitados", "Crie quantos repertórios desejar, organizando suas músicas com foco no seu público.");
			benefits.add(b);
			b = new Benefit("Favoritos Ilimitados", "Favorite as músicas e artistas que mais gosta de tocar.");
			benefits.add(b);
			b = new Benefit("Retirar propagandas", "Remova as propagandas do App.");
			benefits.add(b);
			b = new Benefit("Repertórios Ilimitados", "Crie quantos repertórios desejar, organizando suas músicas com foco no seu público.");
			benefits.add(b);
			b = new Benefit("Favoritos Ilimitados", "Favorite as músicas e artistas que mais gosta de tocar.");
			benefits.add(b);
			b = new Benefit("Retirar propagandas", "Remova as propagandas do App.");
			benefits.add(b);
			
			BenefitAdapter adapter = new BenefitAdapter(benefits);				
			recyclerView.setAdapter(adapter);
			
			LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
	        recyclerView.setLayoutManager(llm);						
		}
		catch (Exception e)
		{
			CifraUtils.showAlertDialog(this.getString(R.string.problema_carregar_assinaturas), null, this);
			this.logger.error(e.getMessage(), e);			
		}
	}
	
	/**
	 * Inflates the list_assinatura layout and fills its title, description and price from the
	 * first plan whose product id matches the current purchase. If no plan matches, the dialog
	 * still opens with the layout's default texts. Any exception, such as the plan list or
	 * purchase being null, is only logged and no dialog appears.
	 */
	private void showActiveDialog()
	{
		try
		{
			LayoutInflater li = this.getLayoutInflater();
			View view = li.inflate(R.layout.list_assinatura, null);			
			for (PlanItem item : this.subscriptions)
			{				
				// Only the first product id of the purchase is compared, ignoring case, and the
				// loop stops at the first matching plan.
				if (item.getProductId().equalsIgnoreCase(SubscriptionManager.getInstance().getPurchase().getProducts().get(0)))
				{
					TextView title = (TextView)view.findViewById(R.id.titulo);
					TextView description = (TextView)view.findViewById(R.id.descricao);
					TextView price = (TextView)view.findViewById(R.id.preco);
					
					title.setText(item.getTitle());
					description.setText(item.getDescription());
					price.setText(item.getPrice());
					
					break;
				}
			}
						
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(view);
			// The listener body is empty because an AlertDialog button already dismisses the
			// dialog when pressed.
			builder.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface paramDialogInterface, int paramInt)
				{
					
				}
			});
			builder.setIcon(R.drawable.icon48x48);
			builder.setTitle(this.getString(R.string.assinatura_ativa));
			// Not cancelable, so back or an outside touch does not close it; the user has to press
			// OK.
			builder.setCancelable(false);
			builder.show();			
		}
		catch (Exception e)
		{
			this.logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Rebuilds subscriptions in the order of SubscriptionManager's other SKUs, not the order received. SKU
	 * ids with no detail are skipped, and for repeated SKUs only the first detail is used. An
	 * empty list shows a message and finishes the activity.
	 */
	private void loadSubscriptions(List<Object> objects)
	{
		try
		{				
			// A new list on each call, so a repeated details event replaces the plans instead of
			// appending to them.
			subscriptions = new ArrayList<PlanItem>();
			List<String> skus = null;
			// A null argument throws here and lands in the catch, which shows the load-problem
			// alert and finishes the activity.
			if (objects.size() > 0)
			{				
				skus = SubscriptionManager.getInstance().getOtherSkus();
				for (String sku : skus)
				{
					// Unchecked cast: a wrong element type only fails when the loop reads it,
					// which also goes to the catch and finishes the activity.
					List<SkuDetalhe> details = (List<SkuDetalhe>) (List<?>) objects;
					for (SkuDetalhe detail : details)
					{
						if (sku.equalsIgnoreCase(detail.getSku()))
						{
							// The price text is the currency, a space and the double's string
							// form; for currency "BRL" and 9.9 it becomes "BRL 9.9". The third
							// constructor argument is passed as null.
							PlanItem item = new PlanItem(detail.getTitulo(), detail.getDescricao(), null, detail.getCurrency() + " " + detail.getPrecoDouble(), detail.getSku());
							this.subscriptions.add(item);
							break;
						}
					}
				}
				
			}
			else
			{
				CifraUtils.showAlertDialog(this.getString(R.string.assinaturas_nao_encontradas), null, this);
				this.finish();
			}						
		}
		catch (Exception e)
		{
			this.logger.error(e.getMessage(), e);
			CifraUtils.showAlertDialog(this.getString(R.string.problema_carregar_assinaturas), null, this);
			this.finish();
		}
	}	

	protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
	{
		super.onActivityResult(paramInt1, paramInt2, paramIntent);
	}
	
	@Override	
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        try
        {
        	// Fullscreen is requested before setContentView, so the layout is laid out without the
        	// status bar.
        	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.setContentView(R.layout.layout_assinatura_vantagem);
			// ActionBar
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			this.getSupportActionBar().setDisplayShowHomeEnabled(true);
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			this.getSupportActionBar().setLogo(R.mipmap.logo_48x48);
			// setDisplayOptions replaces the whole option mask set by the calls above; the title
			// flag is enabled again after it.
			this.getSupportActionBar().setDisplayOptions(15);
			this.getSupportActionBar().setTitle(this.getResources().getString(R.string.assinatura));
			this.getSupportActionBar().setDisplayShowTitleEnabled(true);
			// Kept in a field because update() hides it later.
			this.progressLayout = (RelativeLayout)this.findViewById(R.id.relativeLayoutProgressBar);
			
			recyclerView = findViewById(R.id.recyclerView);
			DividerItemDecoration recyclerViewItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
	     
			// Replaces the decoration's default divider with the app's line_divider drawable.
			recyclerViewItemDecoration.setDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.line_divider));
	     
			recyclerView.addItemDecoration(recyclerViewItemDecoration);
			
			this.loadBenefits();			
						
			// Adiciona observer
			CifraEventBroadcaster.getInstance().addObserver(this);
			// Inicializa SubscriptionManager caso ainda não tenha sido inicializado
			if (!SubscriptionManager.getInstance().isBillingReady())
			{
				// Initialization happens only when billing is not ready, so returning to this
				// screen does not set up the manager twice.
				SubscriptionManager.getInstance().init(this);
			}
			// Carrega assinaturas
			SubscriptionManager.getInstance().loadSkuDetails(this.getClass());
			// Readiness is checked again after the SKU request; if billing is still not ready and
			// the manager reports response code 3, the user is told to update the Play Store.
			if (!SubscriptionManager.getInstance().isBillingReady())
			{
				if (SubscriptionManager.getInstance().getResponseCode() == 3)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setCancelable(false);
					builder.setMessage(this.getString(R.string.atualizar_play_store));
					builder.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener()
					{					
						@Override
						public void onClick(DialogInterface paramDialogInterface, int paramInt)
						{
							paramDialogInterface.dismiss();					
						}
					});
					builder.setIcon(R.drawable.icon48x48);
					builder.setTitle(this.getString(R.string.play_store));
					builder.show();
				}
			}
        }
        catch (Exception e)
        {
        	// A failure anywhere in setup is only logged, leaving the screen with whatever was
        	// built before the exception.
        	this.logger.error(e.getMessage(), e);
        }        	        
    }

	@Override
	protected void onDestroy() 
	{
		try
		{
			// The broadcaster is obtained through getInstance, so without removing the observer
			// here it would keep a reference to this finished activity and keep calling update on
			// it.
			CifraEventBroadcaster.getInstance().deleteObserver(this);			
			super.onDestroy();
		}
		catch (Exception e)
		{
			this.logger.error(e.getMessage(), e);
		}			
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Respond to the action bar's Up/Home button
		switch (item.getItemId())
		{
			// The Up/Home arrow closes this screen instead of going through the parent activity
			// declaration.
			case android.R.id.home:
				this.finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}	
	
	/**
	 * A non-ActionEvent argument throws ClassCastException, which is only logged; notifications
	 * from other Observables are ignored.
	 */
	@Override
	public void update(Observable o, Object arg) 
	{
		try
		{
			ActionEvent event = (ActionEvent)arg;
			if (o instanceof CifraEventBroadcaster)
			{
				if (event.getType() == EventType.assinatura_detalhe)
				{
					// The overlay is hidden before the plans load, so it also disappears when
					// loadSubscriptions fails and finishes the activity.
					this.progressLayout.setVisibility(ProgressBar.GONE);
					// The first target of the details event carries the list of SKU details.
					this.loadSubscriptions((List<Object>) event.getTargets().get(0));
					// The active-subscription dialog is shown only when the manager reports a
					// recent purchase.
					if (SubscriptionManager.getInstance().hasRecentPurchase())
					{
						this.showActiveDialog();
					}
				}
				else if (event.getType() == EventType.assinatura_detalhe_on_error)
				{
					this.progressLayout.setVisibility(ProgressBar.GONE);
					CifraUtils.showAlertDialog(this.getString(R.string.problema_carregar_assinaturas), null, this);
				}
				else if (event.getType() == EventType.assinatura_ativa)
				{
					// An active subscription closes this screen, since there is nothing left to
					// buy here.
					this.finish();
				}
			}
		}
		catch (Exception e)
		{
			this.logger.error(e.getMessage(), e);
		}
	}
}
