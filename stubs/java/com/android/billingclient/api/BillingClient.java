// Stand-in for the Google Play Billing Library, which no registry here serves.
// It answers unpaid: no purchases, and a purchase flow ends cancelled, unless a test's own call to
// setPurchase hands it one. Products and prices come from the catalogue below.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    private static final List<ProductDetails> CATALOGUE = List.of(
            new ProductDetails("assinatura_mensal", "Assinatura mensal", "Sem anúncios e sem limites, renovada todo mês", 9_900_000L),
            new ProductDetails("premium_mensal", "Premium mensal", "Sem anúncios e sem limites, renovada todo mês", 12_900_000L),
            new ProductDetails("premium_semestral", "Premium semestral", "Sem anúncios e sem limites, renovada a cada seis meses", 59_900_000L),
            new ProductDetails("premium_anual", "Premium anual", "Sem anúncios e sem limites, renovada todo ano", 99_900_000L),
            new ProductDetails("assinatura_anual", "Assinatura anual", "Sem anúncios e sem limites, renovada todo ano", 89_900_000L),
            new ProductDetails("assinatura_mensal_promocional", "Assinatura mensal promocional", "Preço de lançamento no primeiro mês", 4_900_000L),
            new ProductDetails("assinatura_anual_promocional", "Assinatura anual promocional", "Preço de lançamento no primeiro ano", 59_900_000L));

    private static Purchase purchase;

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static void setPurchase(Purchase purchase) {
        BillingClient.purchase = purchase;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * This stub always reports success, without the Play service connection the library makes, and
     * never calls onBillingServiceDisconnected.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(ok()));
    }

    /**
     * The product type in params is ignored, so the purchase given to setPurchase comes back for
     * any query.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned = purchase == null ? List.of() : List.of(purchase);
        main.post(() -> responseListener.onQueryPurchasesResponse(ok(), owned));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            for (ProductDetails details : CATALOGUE) {
                if (details.getProductId().equals(product.productId)) {
                    found.add(details);
                }
            }
        }
        main.post(() -> responseListener.onProductDetailsResponse(ok(), new QueryProductDetailsResult(found)));
    }

    /**
     * The stub ignores activity and params and shows no purchase screen, unlike the library; only
     * setPurchase decides the outcome.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase bought = purchase;
        main.post(() -> {
            if (bought == null) {
                listener.onPurchasesUpdated(new BillingResult(1, "User canceled."), null);
            } else {
                listener.onPurchasesUpdated(ok(), List.of(bought));
            }
        });
        return ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        boolean owned = purchase != null && purchase.getPurchaseToken().equals(params.purchaseToken);
        if (owned) {
            // The stub changes the stored Purchase itself, whereas the library's Purchase objects
            // stay as they were read.
            purchase.acknowledged = true;
        }
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(owned ? ok() : new BillingResult(8, "Item not owned.")));
    }

    private static BillingResult ok() {
        return new BillingResult(0, "");
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
