/*
 * Subscription promotion dialog. It shows the subscription's price taken from the subscription
 * manager's SKU details and a renewal date from the remote welcome message, formatted by the
 * system language. It offers three actions: the corner icon dismisses and opens the main activity,
 * the dismiss button only closes, and the subscribe text starts the purchase flow and logs events.
 * onStart makes the dialog non-cancelable with a transparent window background, so only these
 * controls close it. Each step catches and logs its own errors, so a failed step leaves that part
 * of the layout unchanged.
 */
package app.res;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.gardetix.ActionBarPrincipal;
import com.obnotia.inapp.SkuDetalhe;
import com.facebook.appevents.AppEventsLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import enums.AnalyticsEvent;

import app.core.AnalyticsLogger;
import app.core.CifraUtils;
import app.core.RemoteConfigManager;
import app.session.SubscriptionManager;

public class PromoDialog extends DialogFragment {
    private final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(PromoDialog.class);

    private TextView priceText;
    private TextView detailText;
    private ImageView closeIcon;
    private TextView subscribeText;
    private Button closeButton;
    private TextView renewalText;

    /**
     * Creates and shows a new instance under the tag "PromocaoDialog" on each call, even when one
     * is already showing.
     */
    public static PromoDialog showPromotion(FragmentManager fm) {
        PromoDialog promoDialog = new PromoDialog();
        promoDialog.show(fm, "PromocaoDialog");
        return promoDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        try {
            View view = inflater.inflate(R.layout.promocao, container, false);

            closeIcon = (ImageView) view.findViewById(R.id.sub_icon);
            // This icon dismisses the dialog, sends a view-subscriptions event tagged as coming
            // from the promo message, then opens the main activity.
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        getDialog().dismiss();
                        AnalyticsLogger.getInstance().sendEvent(AnalyticsEvent.visualizar_assinaturas, "mensagem promocao");
                        CifraUtils.startMainActivity(getContext());
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            });

            priceText = (TextView) view.findViewById(R.id.preco);
            detailText = (TextView) view.findViewById(R.id.detalhe);
            renewalText = (TextView) view.findViewById(R.id.renovacao);

            // API 24 (N) added the per-configuration locale list; older releases only expose the
            // single locale field.
            Locale locale = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
                    ? Resources.getSystem().getConfiguration().getLocales().get(0)
                    : Resources.getSystem().getConfiguration().locale;
            // The choice compares the language's display name, which is localized, with "English":
            // only when it reads exactly that does the date use year/month/day, and otherwise
            // day/month/year.
            DateFormat df = locale.getDisplayLanguage().equals("English")
                    ? new SimpleDateFormat("yyyy/MM/dd")
                    : new SimpleDateFormat("dd/MM/yyyy");
            // A missing welcome message or renewal date leaves the renewal text as in the layout.
            try {
                renewalText.setText(String.format(getString(R.string.renewal_date_format), df.format(RemoteConfigManager.getInstance().fetchWelcomeMessage().getDate())));
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }

            closeButton = (Button) view.findViewById(R.id.dismiss_button);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A plain close, with no analytics event and no navigation.
                    getDialog().dismiss();
                }
            });

            subscribeText = (TextView) view.findViewById(R.id.assinar_text);
            subscribeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The purchase flow is launched against the ActionBarPrincipal instance
                        // rather than this dialog's context, and the dialog stays open afterwards.
                        SubscriptionManager.getInstance().launchPurchaseFlow(getString(R.string.subscription_sku), ActionBarPrincipal.getInstance());
                        AnalyticsLogger.getInstance().sendEvent(AnalyticsEvent.visualizar_compra_asinatura, getString(R.string.subscription_sku));
                        // Both events are sent only after the launch call returns; if it throws,
                        // neither is logged and a purchase-error toast is shown.
                        AppEventsLogger.newLogger(ActionBarPrincipal.getInstance()).logEvent("Subscribe");
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        CifraUtils.showToast(getString(R.string.purchase_error), ActionBarPrincipal.getInstance());
                    }
                }
            });

            // Prices are filled once from whatever SKU details the manager holds right now and are
            // not refreshed later.
            showSkuPrice();

            return view;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        // Reached only when building the view failed; the dialog then has no content view.
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Scans every SKU detail for the subscription SKU, and the last match wins. With no match, it
     * returns without touching the text views, so the layout's own text remains.
     */
    private void showSkuPrice() {
        try {
            String precoStr = null;
            String detalheStr = null;
            String currency = null;
            Double price = null;

            List<SkuDetalhe> skuDetails = SubscriptionManager.getInstance().getSkuDetails();
            for (SkuDetalhe sku : skuDetails) {
                if (sku.getSku().equals(getString(R.string.subscription_sku))) {
                    currency = sku.getCurrency();
                    price = sku.getPrecoDouble();
                    precoStr = String.format(getString(R.string.price_format), currency,
                            price);

                    // Unlike price_format, which gets the currency and the double as separate
                    // arguments, the detail string joins them with Double.toString, so 10 shows as
                    // "USD 10.0" and 9.9 as "USD 9.9".
                    String precoDetalhe = sku.getCurrency() + " " + sku.getPrecoDouble().toString();
                    detalheStr = String.format(getString(R.string.price_detail_format), precoDetalhe);
                }
            }
            // price and precoStr are always set together, so a null in either means no SKU
            // matched.
            if (price == null || precoStr == null)
                return;

            priceText.setText(precoStr);
            detailText.setText(detalheStr);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        // onStart runs once the dialog exists. setCancelable(false) blocks dismissal by back press
        // or outside touch, and the transparent window leaves the layout's own background as the
        // visible area.
        super.onStart();
        try {
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.setCancelable(false);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}
