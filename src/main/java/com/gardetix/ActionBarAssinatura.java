/*
 * Shows the subscription plans the billing layer returns and lets the user subscribe or open
 * coupon redemption. onCreate builds the screen, registers with CifraEventBroadcaster, starts
 * billing if it is not ready and asks SubscriptionManager for SKU details tagged with this class.
 * The reply arrives through update, which hides the loading view on the UI thread, fills the list
 * through loadPlans and may then open the active-subscription and subscribe dialogs. An error
 * event only hides the loading view and shows a toast, and an assinatura_ativa event closes the
 * screen. onDestroy unregisters the observer so the broadcaster stops calling a destroyed
 * activity.
 */
package com.gardetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.session.SubscriptionManager;

import com.gardetix.modelo.ActionBarListActivity;
import com.gardetix.modelo.ActionEvent;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.gardetix.modelo.PlanAdapter;
import com.gardetix.modelo.PlanItem;
import com.obnotia.inapp.SkuDetalhe;
import com.facebook.appevents.AppEventsLogger;

import app.core.AnalyticsLogger;
import app.core.CifraUtils;
import app.core.RemoteConfigManager;

import enums.AnalyticsEvent;
import enums.EventType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

import res.DisplayMode;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.ResourceIds;
import app.res.ViewIds;

public class ActionBarAssinatura extends ActionBarListActivity implements Observer {
	protected final Logger logger = Logger.getLogger(ActionBarAssinatura.class);
	private TextView infoButton;
	/**
	 * Holds this activity so anonymous listeners, where this names the listener, can pass it as a
	 * Context.
	 */
	private Activity activity;
	/**
	 * Rebuilt from scratch by each loadPlans call and handed to the PlanAdapter; a raw list
	 * holding PlanItem entries.
	 */
	private List planList;
	private RelativeLayout listLayout;
	/**
	 * Hidden in update once plan details or a plan error arrive.
	 */
	private RelativeLayout loadingLayout;

	@Override
	protected int getListViewId() {
		return ViewIds.lista_planos;
	}

	/**
	 * Row taps are ignored by this activity.
	 */
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
									final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any failure while building the screen is only logged, so the activity stays open with
		// whatever was set up before it.
		try {
			EdgeToEdge.enable(this);
			setContentView(LayoutIds.activity_assinatura);
			activity = this;
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setLogo(DisplayMode.logo);
			getSupportActionBar().setDisplayOptions(15);
			final Resources resources = getResources();
			getSupportActionBar().setTitle(
					resources
							.getString(ResourceIds.titulo_assinatura));
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			listLayout = (RelativeLayout) findViewById(ViewIds.layout_principal);
			// Turns the system-bar insets into margins on the main layout so content is not drawn
			// under the status or navigation bar once edge-to-edge is on; returning CONSUMED stops
			// the insets from reaching child views.
			ViewCompat.setOnApplyWindowInsetsListener(listLayout, (v, insets) -> {
				Insets system_bars = insets.getInsets(
						WindowInsetsCompat.Type.systemBars());
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
				mlp.leftMargin = system_bars.left;
				mlp.bottomMargin = system_bars.bottom;
				mlp.topMargin = system_bars.top;
				mlp.rightMargin = system_bars.right;
				v.setLayoutParams(mlp);
				return WindowInsetsCompat.CONSUMED;
			});
			loadingLayout = (RelativeLayout) findViewById(ViewIds.layout_carregando);
			infoButton = (TextView) findViewById(ViewIds.texto_info);
			getListView().setTextFilterEnabled(true);
			// Must come before loadSkuDetails: if the reply event fired before registration it
			// would reach no observer here.
			CifraEventBroadcaster.getInstance().addObserver(this);
			if (!SubscriptionManager.getInstance().isBillingReady())
				SubscriptionManager.getInstance().init(this);
			// Tags the request with this class; update accepts the detail event only when its
			// target class matches, which keeps the coupon screen's own SKU queries out of this
			// list.
			SubscriptionManager.getInstance().loadSkuDetails(this.getClass());
			// The billing dialog appears only when billing is still not ready after init and the
			// manager reports response code 3; the screen stays open either way, waiting on the
			// detail or error event.
			if (!SubscriptionManager.getInstance().isBillingReady() &&
					SubscriptionManager.getInstance().getResponseCode() == 3) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setMessage(getString(ResourceIds.billing_indisponivel));
				alertDialogBuilder.setPositiveButton(getString(ResourceIds.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				alertDialogBuilder.setIcon(DrawableIds.icone_dialogo);
				alertDialogBuilder.setTitle(getString(ResourceIds.billing_indisponivel_titulo));
				alertDialogBuilder.show();
			}
			// The info text acts as a button that opens a fixed informational dialog.
			infoButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setMessage(getString(ResourceIds.info_mensagem));
					alertDialogBuilder.setPositiveButton(getString(ResourceIds.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					alertDialogBuilder.setIcon(DrawableIds.icone_dialogo);
					alertDialogBuilder.setTitle(getString(ResourceIds.info_titulo));
					alertDialogBuilder.show();
				}
			});
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuRes.menu_assinatura, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		try {
			// Unregisters before the superclass teardown; without it the broadcaster would keep a
			// reference to this activity and call update on it after destruction.
			CifraEventBroadcaster.getInstance().deleteObserver(this);
			super.onDestroy();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// The action-bar home arrow closes this screen instead of navigating to a parent.
			if (item.getItemId() == android.R.id.home) {
				finish();
				return true;
			}
			if (item.getItemId() == ViewIds.menu_cupom) {
				// Inicia a atività de cupons
				startActivity(new Intent(this, ActionBarCupomResgate.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Returns false after a logged failure, reporting the item as not handled.
			return false;
		}
	}

	/**
	 * Shows the plan bought in the current purchase: the first product id of SubscriptionManager's
	 * purchase is matched case-insensitively against the SKU details, and the first match fills
	 * the item_plano layout. If nothing matches, the dialog still opens with the layout's default
	 * texts. The price reads currency, a space and Double.toString of the price, so USD and 4.99
	 * give "USD 4.99".
	 */
	private void showActiveSubscriptionDialog() {
		try {
			View view = getLayoutInflater().inflate(LayoutIds.item_plano, null);
		    TextView tvTitulo = (TextView) view.findViewById(ViewIds.item_plano_titulo);
		    TextView tvDescricao = (TextView) view.findViewById(ViewIds.item_plano_descricao);
		    TextView tvPreco = (TextView) view.findViewById(ViewIds.item_plano_preco);
		    final List<SkuDetalhe> list = SubscriptionManager.getInstance().getSkuDetails();
			for (SkuDetalhe structAreaPlano : list) {
				if (structAreaPlano.getSku().equalsIgnoreCase(SubscriptionManager.getInstance().getPurchase().getProducts().get(0))) {
					tvTitulo.setText(structAreaPlano.getTitulo());
					tvDescricao.setText(structAreaPlano.getDescricao());
					tvPreco.setText(structAreaPlano.getCurrency() + " " + structAreaPlano.getPrecoDouble().toString());
					break;
				}
			}
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setView(view);
			alertDialogBuilder.setPositiveButton(getString(ResourceIds.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {}
			});
			alertDialogBuilder.setIcon(DrawableIds.icone_dialogo);
			alertDialogBuilder.setTitle(getString(ResourceIds.assinatura_ativa_titulo));
			// Not cancelable, so only the OK button closes it.
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.show();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Offers the single subscription SKU named by the sku_assinatura resource, filling the view as
	 * the active-subscription dialog does. A null detail list returns before any dialog is shown,
	 * while a list without that SKU still shows the dialog with default texts.
	 */
	private void showSubscribeDialog() {
		try {
			View view = getLayoutInflater().inflate(LayoutIds.item_plano, null);
		    TextView tvTitulo = (TextView) view.findViewById(ViewIds.item_plano_titulo);
		    TextView tvDescricao = (TextView) view.findViewById(ViewIds.item_plano_descricao);
		    TextView tvPreco = (TextView) view.findViewById(ViewIds.item_plano_preco);
		    final List<SkuDetalhe> list = SubscriptionManager.getInstance().getSkuDetails();
			if (list == null) {
				return;
			}
			for (SkuDetalhe structAreaPlano : list) {
				if (structAreaPlano.getSku().equalsIgnoreCase(getString(ResourceIds.sku_assinatura))) {
					tvTitulo.setText(structAreaPlano.getTitulo());
					tvDescricao.setText(structAreaPlano.getDescricao());
					tvPreco.setText(structAreaPlano.getCurrency() + " " + structAreaPlano.getPrecoDouble().toString());
					break;
				}
			}
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setView(view);
			alertDialogBuilder.setPositiveButton(getString(ResourceIds.assinar), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Starts the purchase first, then records the analytics event and the
					// app-events "Subscribe" event; a failure stops the later steps and is only
					// logged.
					try {
						String newSku = getString(ResourceIds.sku_assinatura);
						SubscriptionManager.getInstance().launchPurchaseFlow(newSku, activity);
						AnalyticsLogger.getInstance().sendEvent(AnalyticsEvent.visualizar_compra_asinatura, newSku);
						AppEventsLogger aelogger = AppEventsLogger.newLogger(activity);
						aelogger.logEvent("Subscribe");
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
			});
			alertDialogBuilder.setNegativeButton(getString(ResourceIds.cancelar), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {}
			});
			alertDialogBuilder.setIcon(DrawableIds.icone_dialogo);
			alertDialogBuilder.setTitle(getString(ResourceIds.assinar_titulo));
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.show();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		try {
			final ActionEvent event = (ActionEvent) data;
			if (observable instanceof CifraEventBroadcaster) {
				// Detail events for other target classes, such as the coupon screen's query, match
				// none of the branches below and are ignored.
				if (event.getType() == EventType.assinatura_detalhe && event.getTargetClass() == this.getClass()) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								loadingLayout.setVisibility(View.GONE);
								List skuDetails = (List) event.getTargets().get(0);
								loadPlans(skuDetails);
								if (SubscriptionManager.getInstance().hasRecentPurchase()) {
									showActiveSubscriptionDialog();
								}
								// The subscribe dialog needs the welcome message enabled, a
								// non-null date, and daysBetween from now to that date of zero or
								// more. It can appear together with the active-subscription
								// dialog.
								if (RemoteConfigManager.getInstance().fetchWelcomeMessage().isEnabled() && RemoteConfigManager.getInstance().fetchWelcomeMessage().getDate() != null) {
									if (CifraUtils.daysBetween(new Date(), RemoteConfigManager.getInstance().fetchWelcomeMessage().getDate()) >= 0) {
										showSubscribeDialog();
									}
								}
							} catch (Exception e) {
								logger.error(e.getMessage(), e);
							}
						}
					});
				} else if (event.getType() == EventType.assinatura_detalhe_on_error) {
					// Error events are not filtered by target class, so an error from any SKU
					// query ends the loading state here.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								loadingLayout.setVisibility(View.GONE);
								CifraUtils.showToast(getString(ResourceIds.erro_planos), getBaseContext());
							} catch (Exception e) {
								logger.error(e.getMessage(), e);
							}
						}
					});
				} else if (event.getType() == EventType.assinatura_ativa) {
					// Closes the plan screen once a subscription becomes active, whichever screen
					// bought it.
					finish();
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Builds one PlanItem per SKU from getOtherSkus that has a matching detail, in getOtherSkus
	 * order; details not in that list are dropped, and only the first case-insensitive match per
	 * SKU is used. An empty detail list shows the no-plans toast and closes the screen, and any
	 * exception shows the error toast and closes it.
	 */
	private void loadPlans(List skuDetails) {
		try {
			planList = new ArrayList<PlanItem>();
			if (skuDetails.size() > 0) {
				List<String> SKU_IN_APP_LIST = SubscriptionManager.getInstance().getOtherSkus();
				for (String SKU_IN_APP : SKU_IN_APP_LIST) {
					for (Object object : skuDetails) {
						SkuDetalhe structAreaPlano = (SkuDetalhe) object;
						if (SKU_IN_APP.equalsIgnoreCase(structAreaPlano.getSku())) {
							String planoTitulo = null;
							String planoSubTitulo = null;
							String planoLabel = null;
							String planoSku = null;
							String currency = structAreaPlano.getCurrency();
							Double preco = structAreaPlano.getPrecoDouble();
							// The default period title shows the full-period price; the monthly
							// plan clears it since its subtitle already carries that price.
							String planoTituloPeriodo = String.format(getString(ResourceIds.formato_preco_periodo), currency, preco);
							// Plan kind is picked from the SKU text, checked in the order mensal,
							// semestral, anual. Longer plans show a per-month price: a semestral
							// price of 60.0 gives 10.0 and an anual price of 120.0 gives 10.0 in
							// the formato_preco_mensal subtitle. A SKU with none of these words
							// keeps a null title, subtitle and label but the full-period price.
							if (structAreaPlano.getSku().toLowerCase().contains("mensal")) {
								planoTitulo = getString(ResourceIds.plano_mensal);
								planoSubTitulo = String.format(getString(ResourceIds.formato_preco_mensal), currency, preco);
								planoLabel = getString(ResourceIds.rotulo_mensal);
								planoTituloPeriodo = null;
							} else if (structAreaPlano.getSku().toLowerCase().contains("semestral")) {
								planoTitulo = getString(ResourceIds.plano_semestral);
								planoSubTitulo = String.format(getString(ResourceIds.formato_preco_mensal), currency, (preco / 6));
								planoLabel = getString(ResourceIds.rotulo_semestral);
							} else if (structAreaPlano.getSku().toLowerCase().contains("anual")) {
								planoTitulo = getString(ResourceIds.plano_anual);
								planoSubTitulo = String.format(getString(ResourceIds.formato_preco_mensal), currency, (preco / 12));
								planoLabel = getString(ResourceIds.rotulo_anual);
							}
							planoSku = structAreaPlano.getSku();
							planList.add(new PlanItem(planoTitulo, planoSubTitulo, planoTituloPeriodo, planoLabel, planoSku));
							break;
						}
					}
				}
				// The adapter is replaced on each detail event, so a repeated event redraws the
				// list rather than appending to it.
				setListAdapter(new PlanAdapter(this, LayoutIds.item_plano, ViewIds.item_plano_texto, planList));
			} else {
				CifraUtils.showToast(getString(ResourceIds.nenhum_plano), this);
				finish();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			CifraUtils.showToast(getString(ResourceIds.erro_planos), this);
			finish();
		}
	}
}
