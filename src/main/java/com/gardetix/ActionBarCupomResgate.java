/*
 * Lets the user redeem a coupon for a subscription SKU in event-driven steps. Apply sends the user
 * token and typed code through ControlaVolley; an informacoes_cupom_adquirido event stores the
 * coupon and, when its app code matches this edition, asks SubscriptionManager for SKU details
 * tagged with this class. The matching assinatura_detalhe event reveals the details panel, whose
 * redeem button launches the purchase for the coupon's SKU, and the assinatura_ativa that follows
 * sends the redemption request. The coupon field is shared by these steps, so redeem and
 * redemption work only after a coupon has arrived.
 */
package com.gardetix;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.session.SubscriptionManager;

import com.gardetix.modelo.ActionEvent;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.gardetix.modelo.token.Auth;
import com.gardetix.modelo.token.TokenFiltro;
import com.gardetix.modelo.volley.CupomResgate;
import com.gardetix.volley.ControlaVolley;
import com.obnotia.inapp.SkuDetalhe;

import app.core.CifraUtils;

import enums.EventType;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ViewIds;

public class ActionBarCupomResgate extends AppCompatActivity implements Observer {
	private final Logger logger = Logger.getLogger(ActionBarCupomResgate.class);
	/**
	 * This activity, kept for anonymous listeners and runnables that need it as a Context or
	 * callback target.
	 */
	private ActionBarCupomResgate activity;
	private EditText codeField;
	private Button applyButton;
	private TextView titleView;
	private TextView descriptionView;
	private TextView detailView;
	private Button redeemButton;
	private RelativeLayout detailsLayout;
	/**
	 * Set by the coupon-info event; read when SKU details arrive, by the redeem button and by the
	 * redemption request.
	 */
	private CupomResgate coupon;
	private RelativeLayout contentLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			EdgeToEdge.enable(this);
			setContentView(LayoutIds.activity_cupom_resgate);
			activity = this;
			// Registered before any request can be sent, so no reply event is missed.
			CifraEventBroadcaster.getInstance().addObserver(this);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(getResources().getString(ResourceIds.titulo_cupom));
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			contentLayout = (RelativeLayout) findViewById(ViewIds.layout_principal);
			ViewCompat.setOnApplyWindowInsetsListener(contentLayout, (v, insets) -> {
				Insets system_bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
				mlp.leftMargin = system_bars.left;
				mlp.bottomMargin = system_bars.bottom;
				mlp.topMargin = system_bars.top;
				mlp.rightMargin = system_bars.right;
				v.setLayoutParams(mlp);
				return WindowInsetsCompat.CONSUMED;
			});
			codeField = (EditText) findViewById(ViewIds.cupom_codigo);
			applyButton = (Button) findViewById(ViewIds.botao_aplicar);
			titleView = (TextView) findViewById(ViewIds.cupom_nome);
			descriptionView = (TextView) findViewById(ViewIds.cupom_descricao);
			detailView = (TextView) findViewById(ViewIds.cupom_preco);
			detailsLayout = (RelativeLayout) findViewById(ViewIds.layout_detalhes);
			redeemButton = (Button) findViewById(ViewIds.botao_resgatar);
			// Details stay hidden until SKU details for the coupon arrive.
			detailsLayout.setVisibility(View.GONE);
			applyButton.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						String cupomToken = codeField.getText().toString();
						// An empty code sends nothing and shows no message.
						if (cupomToken.isEmpty()) {
							return;
						}
						TokenFiltro tokenFiltro = new TokenFiltro(Auth.getInstance().getTokenUsuario(), cupomToken);
						ControlaVolley.getInstance().enqueueInformacoesCupom(tokenFiltro, activity);
					} catch (Exception e) {
						CifraUtils.showToast(getString(ResourceIds.erro_cupom), activity);
						logger.error(e.getMessage(), e);
					}
				}
			});
			redeemButton.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Before any coupon has arrived, coupon is null and this lands in the
						// catch, showing the error toast.
						SubscriptionManager.getInstance().launchPurchaseFlow(coupon.getSku(), activity);
					} catch (Exception e) {
						CifraUtils.showToast(getString(ResourceIds.erro_cupom), activity);
						logger.error(e.getMessage(), e);
					}
				}
			});
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters so the broadcaster stops calling this destroyed activity.
		CifraEventBroadcaster.getInstance().deleteObserver(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void update(Observable observable, Object data) {
		try {
			final ActionEvent event = (ActionEvent) data;
			if (observable instanceof CifraEventBroadcaster) {
				if (event.getType() == EventType.informacoes_cupom_adquirido) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								coupon = (CupomResgate) event.getTargets().get(0);
								// Compares int values rather than the boxed Integers, which ==
								// would compare by reference; a coupon for another edition only
								// shows the invalid toast.
								if (coupon.getAplicativo().getCodigo().intValue() == CifraUtils.getAppEditionId().intValue()) {
									SubscriptionManager.getInstance().querySkuDetails(coupon.getSku(), ActionBarCupomResgate.class);
								} else {
									CifraUtils.showToast(getString(ResourceIds.cupom_invalido), activity);
								}
							} catch (Exception e) {
								CifraUtils.showToast(getString(ResourceIds.erro_cupom), activity);
								logger.error(e.getMessage(), e);
							}
						}
					});
				} else if (event.getType() == EventType.cupom_resgatado) {
					// The confirmation text is a literal here, unlike the other messages, which
					// come from string resources.
					CifraUtils.showToast("Cupom Resgatado", this);
				} else if (event.getType() == EventType.assinatura_detalhe && event.getTargetClass() == ActionBarCupomResgate.class) {
					// Only detail replies tagged with this class are handled, so the plan screen's
					// list request does not fill this panel. Here the first target is a single
					// SkuDetalhe, not a list.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								SkuDetalhe skuDetalhe = (SkuDetalhe) event.getTargets().get(0);
								detailsLayout.setVisibility(View.VISIBLE);
								titleView.setText(coupon.getNome());
								descriptionView.setText(coupon.getDescricao());
								// Currency, a space and the Double text, so EUR and 2.5 give "EUR
								// 2.5".
								String text = skuDetalhe.getCurrency() + " " + skuDetalhe.getPrecoDouble().toString();
								detailView.setText(text);
							} catch (Exception e) {
								CifraUtils.showToast(getString(ResourceIds.erro_cupom), activity);
								logger.error(e.getMessage(), e);
							}
						}

					});
				} else if (event.getType() == EventType.assinatura_ativa) {
					// Sends the redemption for the stored coupon code; an open ActionBarAssinatura
					// also finishes on this same event.
					TokenFiltro tokenFiltro = new TokenFiltro(Auth.getInstance().getTokenUsuario(), coupon.getCupom());
					ControlaVolley.getInstance().enqueueResgatarCupom(tokenFiltro, activity);
				} else if (event.getType() == EventType.informacoes_cupom_invalido) {
					CifraUtils.showToast(getString(ResourceIds.cupom_invalido), this);
				} else if (event.getType() == EventType.informacoes_cupom_expirado) {
					CifraUtils.showToast(getString(ResourceIds.cupom_expirado), this);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
