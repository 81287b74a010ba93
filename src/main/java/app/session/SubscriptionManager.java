/*
 * Tracks the user's Google Play subscription state and exposes it to the rest of the app through
 * one shared instance. After init, the BillingClient connects, then the code queries owned
 * subscriptions and loads product details for every configured product id. Purchases from queries
 * or from the purchase flow are acknowledged when needed, after which the shared flags, status and
 * last purchase are updated and assinatura_ativa or sem_assinatura_ativa is broadcast. Product ids
 * come from string resources, so context must be set by init before most calls give results.
 * Broadcast events also come back through update, which adjusts the subscribed flag and a
 * 30-second token refresh timer.
 */
package app.session;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.gardetix.modelo.ActionEvent;
import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.gardetix.modelo.token.Auth;
import com.gardetix.modelo.token.TokenAssinatura;
import com.gardetix.volley.ControlaVolley;
import com.obnotia.inapp.SkuDetalhe;
import com.facebook.appevents.AppEventsLogger;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import app.res.ResourceIds;

import org.apache.log4j.Logger;

import enums.AnalyticsEvent;
import enums.EventType;
import enums.PlanType;
import app.model.SubscriptionStatus;

import app.core.AnalyticsLogger;
import app.core.AppPreferences;
import app.core.CifraUtils;
import app.core.NativeAdCache;

/**
 * Listens in two roles: as an Observer of CifraEventBroadcaster, including the events it
 * broadcasts itself, and as the PurchasesUpdatedListener that startBillingConnection passes to the
 * BillingClient.
 */
public class SubscriptionManager implements Observer, PurchasesUpdatedListener {

    /**
     * Created lazily by getInstance with no locking, so two threads that call it first at the same
     * time could each build an instance.
     */
    private static SubscriptionManager instance;
    // digits followed by lowercase letters (base 36)
    private static final char[] BASE36_DIGITS = new char[36];
    private static final Logger LOG = Logger.getLogger(SubscriptionManager.class);
    /**
     * Maps a product id to its ProductDetails. loadSkuDetails replaces it with a new map and fills
     * it, querySkuDetails adds one entry, and launchPurchaseFlow and the purchase logging read it.
     * It holds every queried product, not only the promo ones, and stays null until loadSkuDetails
     * runs.
     */
    HashMap promoSkuDetails;
    /**
     * Shared by the query callbacks, the acknowledgement callbacks, onPurchasesUpdated and update,
     * each of which can set or clear it.
     */
    private boolean subscribed = false;
    /**
     * Set once a purchase query or update has answered; until then hasRecentPurchase uses the
     * stored release date instead of subscribed.
     */
    private boolean purchasesChecked = false;

    /**
     * True only between a successful setup (response code 0, BillingResponseCode.OK) and a
     * disconnect; queryActivePurchases does nothing while it is false.
     */
    private boolean billingReady = false;

    /**
     * Classified from the product id of the accepted purchase by getStatusForSku; starts as none.
     */
    private SubscriptionStatus subscriptionStatus;
    /**
     * The last purchase accepted as active; hasOldSubscription and hasCurrentSubscription read its
     * first product id.
     */
    private Purchase purchase;
    /**
     * Read only by TokenRefreshTask, which writes the current user token into it before each
     * request.
     */
    private TokenAssinatura token;
    /**
     * Set by init and needed for every product id lookup, for the BillingClient builder and for
     * the preference writes.
     */
    private Context context;
    private Integer retryCount;
    private BillingClient billingClient;
    private Timer refreshTimer;
    /**
     * Filled with SkuDetalhe entries by loadSkuDetails; null until its first product details
     * response arrives.
     */
    private List skuDetailsList;
    /**
     * Last response code from billing setup, kept so callers can tell why billingReady is false.
     */
    private int responseCode;

    static {
        // Fills slots 0 to 9 with the characters '0' to '9': slot 0 gets 0 + 48 = 48, the code of
        // '0'.
        for (int i = 0; i < 10; i++) {
            BASE36_DIGITS[i] = (char) (i + 48);
        }
        // Fills slots 10 to 35 with 'a' to 'z': slot 10 gets 10 + 87 = 97 ('a'), slot 35 gets 122
        // ('z').
        for (int i = 10; i < 36; i++) {
            BASE36_DIGITS[i] = (char) (i + 87);
        }
    }

    /**
     * Registering here means every broadcast, including this class's own, reaches update for as
     * long as the instance lives.
     */
    public SubscriptionManager() {

        CifraEventBroadcaster.getInstance().addObserver(this);
        retryCount = 0;
        subscriptionStatus = SubscriptionStatus.none;

    }

    public static SubscriptionManager getInstance() {

        if (instance == null)
            instance = new SubscriptionManager();

        return instance;
    }

    /**
     * Throws inside if context is still null (before init), which is caught, so the result is null
     * rather than an empty list.
     */
    public List getPromoSkus() {
        try {

            List<String> skus = new ArrayList<>();

            skus.add(context.getString(ResourceIds.promoSku1));
            skus.add(context.getString(ResourceIds.promoSku2));

            return skus;

        } catch (Exception e) {

            LOG.error(e.getMessage(), e);
            return null;
        }
    }

    public List getSkuDetails() {
        return skuDetailsList;
    }

    /**
     * Returns none when no list holds the id, and also when the lists can't be built because
     * context is null.
     */
    public SubscriptionStatus getStatusForSku(String sku) {
        try {

            SubscriptionStatus subscriptionStatus = SubscriptionStatus.none;

            // Checks run current, then old, then promo, so an id listed in more than one group
            // takes the first match.
            if (getCurrentSkus().contains(sku)) {
                subscriptionStatus = SubscriptionStatus.atual;
            } else if (getOldSkus().contains(sku)) {
                subscriptionStatus = SubscriptionStatus.antiga;
            } else if (getPromoSkus().contains(sku)) {
                subscriptionStatus = SubscriptionStatus.promocional;
            }

            return subscriptionStatus;

        } catch (Exception e) {

            LOG.error(e.getMessage(), e);
            return SubscriptionStatus.none;
        }
    }

    /**
     * Must run before any product lookup, because it supplies the Context that the id lists and
     * BillingClient depend on.
     */
    public void init(Context context) {
        try {
            this.context = context;

            // Clearing the client first means that on a non-free plan it stays null, so
            // queryActivePurchases returns at once and launchPurchaseFlow fails into its catch and
            // returns null.
            billingClient = null;

            // The billing connection is opened only for the GRATUITA plan.
            if (AppEdition.getInstance2().getPlan() == PlanType.GRATUITA) {
                startBillingConnection();
            }

        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Answers from the live flag once a query has come back; before that it trusts a release date
     * saved on the last accepted purchase, for a grace period of one week.
     */
    public boolean hasRecentPurchase() {

        try {

            if (purchasesChecked) {
                return subscribed;
            }

            if (context == null) {
                return false;
            }

            // The date is written each time a purchase is accepted, so it holds the moment the app
            // last saw an active subscription.
            Date releaseDate = AppPreferences.getSubscriptionReleaseDate(context);

            if (releaseDate == null)
                return false;

            Date today;
            Date sevenDaysLater;

            Calendar c = Calendar.getInstance();

            //  today
            today = c.getTime();

            //  release date
            c.setTimeInMillis(releaseDate.getTime());

            // seven days later
            c.add(Calendar.WEEK_OF_YEAR, 1);
            // Adding one WEEK_OF_YEAR to the release date moves it forward exactly seven days.
            sevenDaysLater = c.getTime();

            // Both bounds are strict. Example: released day 1 at 10:00, so the window ends day 8
            // at 10:00; a check on day 8 at 09:59 returns true and one at 10:00 returns false.
            return releaseDate.before(today) && today.before(sevenDaysLater);

        } catch (Exception e) {

            LOG.error(e.getMessage(), e);
            return false;
        }
    }

    public boolean hasOldSubscription() {

        try {

            List oldSkus = getOldSkus();
            // When no purchase has been accepted yet, purchase is null; the resulting exception is
            // caught and gives false. Only the first product id of the purchase is compared.
            return subscribed && oldSkus.contains(purchase.getProducts().get(0));

        } catch (Exception e) {

            LOG.error(e.getMessage(), e);
            return false;
        }
    }

    public boolean hasCurrentSubscription() {

        try {

            List currentSkus = getCurrentSkus();
            return subscribed && currentSkus.contains(purchase.getProducts().get(0));

        } catch (Exception e) {

            LOG.error(e.getMessage(), e);
            return false;
        }
    }

    public boolean isBillingReady() {
        return billingReady;
    }

    /**
     * Returns the BillingClient response code of the launch, or null if anything throws, for
     * example when promoSkuDetails is still null because product details haven't loaded or the id
     * isn't in it.
     */
    public Integer launchPurchaseFlow(String skuDetailsId, Activity activity) {

        try {

            // The key must be a product id that loadSkuDetails or querySkuDetails has already
            // placed in the map.
            ProductDetails skuDetails = (ProductDetails) promoSkuDetails.get(skuDetailsId);

            // Takes the token of the first subscription offer, while the price lookups elsewhere
            // in this class read the last offer.
            String offerToken = ((ProductDetails.SubscriptionOfferDetails) skuDetails.getSubscriptionOfferDetails().get(0))
                    .getOfferToken();

            ImmutableList productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                    .setProductDetails(skuDetails)
                                    // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                                    // for a list of offers that are available to the user
                                    .setOfferToken(offerToken)
                                    .build()
                    );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();

            // Launch the billing flow
            BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);

            // This is only the launch result; the outcome of the purchase itself comes later
            // through onPurchasesUpdated.
            return billingResult.getResponseCode();

        } catch (Exception e) {

            LOG.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Builds the client with this object as its purchase listener, then connects; everything that
     * needs billing waits for the setup callback.
     */
    private void startBillingConnection() {

        try {
            PendingPurchasesParams pendingPurchaseParams = PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build();

            // Pending one-time purchases must be enabled to build the client. Automatic
            // reconnection is turned on, so the client can reconnect by itself after a disconnect.
            billingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases(pendingPurchaseParams)
                    .enableAutoServiceReconnection()
                    .setListener(this)
                    .build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingSetupResult) {

                    // Kept before the branch so getResponseCode reports failures as well as
                    // successes.
                    responseCode = billingSetupResult.getResponseCode();

                    if (billingSetupResult.getResponseCode() == 0) {
                        billingReady = true;
                        queryActivePurchases();
                        // Inside the anonymous listener, getClass() is the listener's own class,
                        // not SubscriptionManager, and that class becomes the tag on the product
                        // details broadcast.
                        loadSkuDetails(getClass());
                    } else {

                        billingReady = false;
                        CifraEventBroadcaster.getInstance().broadcast(EventType.sem_assinatura_ativa);
                        LOG.error(billingSetupResult.getDebugMessage() + " [Código: " + billingSetupResult.getResponseCode() + "]");
                    }

                }

                @Override
                public void onBillingServiceDisconnected() {

                    // Only the flag is cleared; subscribed and purchase keep their last values.
                    billingReady = false;
                }

            });
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }

    }

    /**
     * Each call makes a new Timer and drops the reference to any earlier one without cancelling
     * it; update calls this only when refreshTimer is null.
     */
    public void startRefreshTimer() {

        try {

            refreshTimer = new Timer();
            // Runs once at once and then every 30000 ms (30 s) until the assinatura_logada event
            // cancels it.
            refreshTimer.schedule(new TokenRefreshTask(), 0, 30000);

        } catch (Exception e) {

            LOG.error(e.getMessage(), e);
        }

    }

    /**
     * Silently returns before setup has succeeded, so a call made too early neither queries nor
     * broadcasts anything.
     */
    public void queryActivePurchases() {

        try {

            if (billingClient == null) {
                return;
            }

            if (!billingReady) {
                return;
            }

            // Cleared before the async call so that a query finding no valid purchase ends with
            // subscribed false and a sem_assinatura_ativa broadcast.
            subscribed = false;

            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType("subs").build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List purchasesList) {

                            try {
                                // Marked at once, even on a failed response, so hasRecentPurchase
                                // stops using the stored date; the catch below sets it back.
                                purchasesChecked = true;

                                // Purchases of product ids not in any configured list are ignored.
                                List skus = getAllSkus();

                                if (purchasesList != null && purchasesList.size() > 0) {

                                    for (Object listObj : purchasesList) {

                                        final Purchase purchase = (Purchase) listObj;

                                        // Only the first product id of each purchase is matched,
                                        // and the match ignores case.
                                        if (containsIgnoreCase((String) purchase.getProducts().get(0), skus)) {

                                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                                                // A purchase counts only when it is PURCHASED and
                                                // acknowledged; pending ones are just logged.
                                                if (purchase.isAcknowledged()) {
                                                    // The subscription is active, and valid.
                                                    subscribed = true;
                                                    // With several matching purchases, each one
                                                    // overwrites status and purchase, so the last one in
                                                    // the list wins.
                                                    subscriptionStatus = getStatusForSku((String) purchase.getProducts().get(0));

                                                    AppPreferences.setSubscriptionReleaseDate(Calendar.getInstance().getTime(), context);

                                                    SubscriptionManager.this.purchase = purchase;
                                                    CifraEventBroadcaster.getInstance().broadcast(EventType.assinatura_ativa);
                                                    NativeAdCache.getInstance().setEnabled(false);


                                                } else {

                                                    // Acknowledge the purchase if it hasn't already been acknowledged.
                                                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                            AcknowledgePurchaseParams.newBuilder()
                                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                                    .build();
                                                    // The acknowledgement answers later, after the check
                                                    // below has already run. Listeners may get
                                                    // sem_assinatura_ativa first and assinatura_ativa
                                                    // once the acknowledgement returns 0.
                                                    billingClient.acknowledgePurchase(
                                                            acknowledgePurchaseParams,
                                                            new AcknowledgePurchaseResponseListener() {
                                                                @Override
                                                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                                                                    if (billingResult.getResponseCode() == 0) {

                                                                        subscribed = true;
                                                                        subscriptionStatus = getStatusForSku((String) purchase.getProducts().get(0));

                                                                        AppPreferences.setSubscriptionReleaseDate(Calendar.getInstance().getTime(), context);

                                                                        SubscriptionManager.this.purchase = purchase;
                                                                        CifraEventBroadcaster.getInstance().broadcast(EventType.assinatura_ativa);

                                                                        NativeAdCache.getInstance().setEnabled(false);

                                                                    } else {
                                                                        subscribed = false;
                                                                        CifraEventBroadcaster.getInstance().broadcast(EventType.sem_assinatura_ativa);
                                                                    }
                                                                }
                                                            });
                                                }

                                            } else {
                                                LOG.info("não PurchaseState.purchased\n" + purchase.toString());
                                            }
                                        }
                                    }

                                }

                                // Sent when no acknowledged purchase was found in this response,
                                // including when the list is null or empty.
                                if (!subscribed) {
                                    CifraEventBroadcaster.getInstance().broadcast(EventType.sem_assinatura_ativa);
                                }
                            } catch (Exception e) {
                                LOG.error(e.getMessage(), e);
                                // Reset so hasRecentPurchase goes back to the stored grace date
                                // after a failed check.
                                purchasesChecked = false;
                                CifraEventBroadcaster.getInstance().broadcast(EventType.assinatura_detalhe_on_error);
                            }
                        }
                    }
            );

        } catch (Exception e) {

            LOG.error(e.getMessage(), e);

            purchasesChecked = false;
            CifraEventBroadcaster.getInstance().broadcast(EventType.assinatura_detalhe_on_error);

        }

    }

    /**
     * Removes the observer registration made in the constructor.
     */
    @Override
    protected void finalize() throws Throwable {

        try {

            CifraEventBroadcaster.getInstance().deleteObserver(this);

            super.finalize();

        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }

    }


    /**
     * Handles the result of a purchase flow. Code 6 (BillingResponseCode.ERROR) is sent to
     * analytics, and code 0 (OK) accepts or acknowledges each PURCHASED item, while any other code
     * has no effect here.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        try {
            // The only case skipped is a null list with code 1
            // (BillingResponseCode.USER_CANCELED).
            if (purchases != null || billingResult.getResponseCode() != 1) {

                if (billingResult.getResponseCode() == 6) {

                    AnalyticsLogger.getInstance().sendEvent(AnalyticsEvent.erro_comprar_assinatura, billingResult.getDebugMessage());

                } else if (billingResult.getResponseCode() == 0) {

                    // Each purchase has its own try, so a failure on one doesn't stop the rest; a
                    // null list with code 0 throws here and is caught by the outer handler.
                    for (Purchase purchase : purchases) {
                        try {
                            // Set for every purchase reported, whatever its state.
                            purchasesChecked = true;

                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                                // Grant entitlement to the user.
                                if (!purchase.isAcknowledged()) {
                                    // Unacknowledged purchases become active only after the
                                    // acknowledgement returns 0; on any other code, subscribed is
                                    // cleared and sem_assinatura_ativa is broadcast.
                                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                                            AcknowledgePurchaseParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();
                                    billingClient.acknowledgePurchase(
                                            acknowledgePurchaseParams,
                                            new AcknowledgePurchaseResponseListener() {
                                                @Override
                                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                    try {
                                                        if (billingResult.getResponseCode() == 0) {

                                                            subscribed = true;
                                                            subscriptionStatus = getStatusForSku((String) purchase.getProducts().get(0));

                                                            AppPreferences.setSubscriptionReleaseDate(Calendar.getInstance().getTime(), context);

                                                            SubscriptionManager.this.purchase = purchase;
                                                            CifraEventBroadcaster.getInstance().broadcast(EventType.assinatura_ativa);
                                                            NativeAdCache.getInstance().setEnabled(false);

                                                            AnalyticsLogger.getInstance().sendEvent(AnalyticsEvent.assinatura_comprada, purchase.getOrderId());

                                                            try {
                                                                AppEventsLogger logger = AppEventsLogger.newLogger(context);
                                                                // Picks the last subscription offer of the product,
                                                                // the same index loadSkuDetails uses for its
                                                                // displayed price.
                                                                int position = ((ProductDetails) promoSkuDetails.get(purchase.getProducts().get(0))).getSubscriptionOfferDetails().size() - 1;
                                                                // Logs the first pricing phase of that offer with
                                                                // the AppEventsLogger. The micros value uses long
                                                                // division, so 9990000 micros is logged as 9 and the
                                                                // fraction is dropped. A missing product in
                                                                // promoSkuDetails throws and is caught just below,
                                                                // so the entitlement already granted is kept.
                                                                logger.logPurchase(CifraUtils.toBigDecimal(((ProductDetails.PricingPhase) ((ProductDetails.SubscriptionOfferDetails) ((ProductDetails) promoSkuDetails.get(purchase.getProducts().get(0))).getSubscriptionOfferDetails().get(position)).getPricingPhases().getPricingPhaseList().get(0)).getPriceAmountMicros() / 1000000L), Currency.getInstance(((ProductDetails.PricingPhase) ((ProductDetails.SubscriptionOfferDetails) ((ProductDetails) promoSkuDetails.get(purchase.getProducts().get(0))).getSubscriptionOfferDetails().get(position)).getPricingPhases().getPricingPhaseList().get(0)).getPriceCurrencyCode()));
                                                            } catch (Exception e) {
                                                                LOG.error(e.getMessage(), e);
                                                            }

                                                        } else {
                                                            subscribed = false;
                                                            CifraEventBroadcaster.getInstance().broadcast(EventType.sem_assinatura_ativa);
                                                        }
                                                    } catch (Exception e) {
                                                        LOG.error(e.getMessage(), e);
                                                    }
                                                }
                                            });
                                } else {

                                    // Already acknowledged purchases take the same path as a
                                    // successful acknowledgement, without the extra call.
                                    subscribed = true;
                                    subscriptionStatus = getStatusForSku((String) purchase.getProducts().get(0));

                                    AppPreferences.setSubscriptionReleaseDate(Calendar.getInstance().getTime(), context);

                                    this.purchase = purchase;
                                    CifraEventBroadcaster.getInstance().broadcast(EventType.assinatura_ativa);
                                    NativeAdCache.getInstance().setEnabled(false);

                                    AnalyticsLogger.getInstance().sendEvent(AnalyticsEvent.assinatura_comprada, purchase.getOrderId());

                                    try {
                                        AppEventsLogger logger = AppEventsLogger.newLogger(context);
                                        int position = ((ProductDetails) promoSkuDetails.get(purchase.getProducts().get(0))).getSubscriptionOfferDetails().size() - 1;
                                        logger.logPurchase(CifraUtils.toBigDecimal(((ProductDetails.PricingPhase) ((ProductDetails.SubscriptionOfferDetails) ((ProductDetails) promoSkuDetails.get(purchase.getProducts().get(0))).getSubscriptionOfferDetails().get(position)).getPricingPhases().getPricingPhaseList().get(0)).getPriceAmountMicros() / 1000000L), Currency.getInstance(((ProductDetails.PricingPhase) ((ProductDetails.SubscriptionOfferDetails) ((ProductDetails) promoSkuDetails.get(purchase.getProducts().get(0))).getSubscriptionOfferDetails().get(position)).getPricingPhases().getPricingPhaseList().get(0)).getPriceCurrencyCode()));
                                    } catch (Exception e) {
                                        LOG.error(e.getMessage(), e);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LOG.error(e.getMessage(), e);
                        }
                    }
                }

            }
        } catch (Exception e) {
            LOG.error("billingResult.getResponseCode() = " + billingResult.getResponseCode());
            LOG.error(e.getMessage(), e);
            CifraEventBroadcaster.getInstance().broadcast(EventType.assinatura_detalhe_on_error);
        }
    }

    /**
     * Returns false when no entry matches and also when str or skus is null or an entry isn't a
     * String, since the exception is caught.
     */
    private boolean containsIgnoreCase(String str, List skus) {

        try {
            for (Object sku : skus) {

                String skuAux = (String) sku;

                if (str.equalsIgnoreCase(skuAux)) {
                    return true;
                }

            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }

        return false;
    }

    /**
     * Loads the details of one subscription product, adds it to promoSkuDetails and broadcasts it
     * as a one-item list of SkuDetalhe. loadSkuDetails instead sends a list that holds one list,
     * so listeners must tell the two shapes apart. Needs billingClient set, and promoSkuDetails
     * already made by loadSkuDetails.
     */
    public void querySkuDetails(String skuCode, Class clazz) {

        try {

            List skuList = new ArrayList<>();

            skuList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(skuCode)
                    .setProductType("subs")
                    .build());

            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(skuList)
                    .build();


            billingClient.queryProductDetailsAsync(params,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult,
                                                             QueryProductDetailsResult productDetailsResult) {

                            try {

                                // Only the first returned product is read; an empty result throws
                                // and is broadcast as assinatura_detalhe_on_error.
                                String sku = productDetailsResult.getProductDetailsList().get(0).getProductId();
                                String title = productDetailsResult.getProductDetailsList().get(0).getTitle();
                                String desc = productDetailsResult.getProductDetailsList().get(0).getDescription();

                                // The last offer in the list is the one whose price is shown.
                                int position = productDetailsResult.getProductDetailsList().get(0).getSubscriptionOfferDetails().size() - 1;

                                String price =
                                        productDetailsResult.getProductDetailsList().get(0).getSubscriptionOfferDetails().get(position).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();

                                // Turns micros into units, for example 9990000 / 1E6 = 9.99.
                                Double priceMicros = productDetailsResult.getProductDetailsList().get(0).getSubscriptionOfferDetails().get(position).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros() / 1E6d;

                                // Only the code BRL is rewritten, to the symbol R$; other currency
                                // codes pass through unchanged.
                                String currencyCode =
                                        productDetailsResult.getProductDetailsList().get(0).getSubscriptionOfferDetails().get(position).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode().replace("BRL", "R$");


                                SkuDetalhe skuDetails = new SkuDetalhe(
                                        sku,
                                        title,
                                        desc,
                                        price,
                                        priceMicros,
                                        currencyCode
                                );

                                List<SkuDetalhe> skuDetailsList = new ArrayList<>();
                                skuDetailsList.add(skuDetails);

                                // Putting the product in the map lets launchPurchaseFlow start a
                                // purchase for it later.
                                promoSkuDetails.put(sku, productDetailsResult.getProductDetailsList().get(0));

                                // clazz is passed through as the broadcast tag, so listeners can
                                // tell which caller asked.
                                CifraEventBroadcaster.getInstance().broadcastListWithType(EventType.assinatura_detalhe, skuDetailsList, clazz);

                            } catch (Exception e) {
                                LOG.error(e.getMessage(), e);
                                CifraEventBroadcaster.getInstance().broadcast(EventType.assinatura_detalhe_on_error);
                            }

                        }
                    });

        } catch (Exception e) {

            LOG.error(e.getMessage(), e);
            CifraEventBroadcaster.getInstance().broadcast(EventType.assinatura_detalhe_on_error);

        }

    }

    /**
     * Queries details for all configured products in one request, rebuilds skuDetailsList and
     * promoSkuDetails from the answer and broadcasts them; startBillingConnection calls it right
     * after a successful setup.
     */
    public void loadSkuDetails(Class clazz) {

        try {

            List skus = getAllSkus();

            // query the complete list
            promoSkuDetails = new HashMap<>();

            // Each product id from the four resource lists becomes one product of type subs in the
            // query.
            List skuList = new ArrayList<>();

            for (Object sku : skus) {
                skuList.add(QueryProductDetailsParams.Product.newBuilder().setProductId((String) sku).setProductType("subs").build());
            }

            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(skuList)
                    .build();


            billingClient.queryProductDetailsAsync(params,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult,
                                                             QueryProductDetailsResult productDetailsResult) {

                            try {

                                // Replaced only when the answer arrives, so getSkuDetails shows
                                // the last full answer until then.
                                skuDetailsList = new ArrayList<>();

                                for (ProductDetails skuDetails : productDetailsResult.getProductDetailsList()) {

                                    String sku = skuDetails.getProductId();
                                    String title = skuDetails.getTitle();
                                    String desc = skuDetails.getDescription();

                                    // A product with no subscription offers gives -1 here, and the
                                    // get below then throws, so the whole response ends in
                                    // assinatura_detalhe_on_error.
                                    int position = skuDetails.getSubscriptionOfferDetails().size() - 1;

                                    String price =
                                            skuDetails.getSubscriptionOfferDetails().get(position).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();

                                    Double priceMicros = skuDetails.getSubscriptionOfferDetails().get(position).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros() / 1E6d;

                                    String currencyCode =
                                            skuDetails.getSubscriptionOfferDetails().get(position).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode().replace("BRL", "R$");


                                    SkuDetalhe skuDetalhe = new SkuDetalhe(
                                            sku,
                                            title,
                                            desc,
                                            price,
                                            priceMicros,
                                            currencyCode
                                    );

                                    skuDetailsList.add(skuDetalhe);

                                    // Fills the map that was created fresh before the query, so
                                    // products from an earlier load don't remain.
                                    promoSkuDetails.put(sku, skuDetails);
                                }

                                // The list is wrapped in a list of one element, unlike
                                // querySkuDetails, which sends the plain list.
                                List<List<SkuDetalhe>> skuDetailsListOfLists = new ArrayList<>();
                                skuDetailsListOfLists.add(skuDetailsList);

                                CifraEventBroadcaster.getInstance().broadcastListWithType(EventType.assinatura_detalhe, skuDetailsListOfLists, clazz);
                            } catch (Exception e) {
                                LOG.error(e.getMessage(), e);
                                CifraEventBroadcaster.getInstance().broadcast(EventType.assinatura_detalhe_on_error);
                            }

                        }
                    });

        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            CifraEventBroadcaster.getInstance().broadcast(EventType.assinatura_detalhe_on_error);
        }

    }

    /**
     * Keeps its default of 0 until the setup callback sets it, so 0 alone doesn't mean setup has
     * happened.
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Keeps subscribed in step with broadcasts from anywhere in the app and starts or stops the
     * token refresh timer from sign-in events.
     */
    @Override
    public void update(Observable observable, Object o) {

        try {
            // Cast before the observable check, so a payload of another type throws and is only
            // logged.
            ActionEvent actionEvent = (ActionEvent) o;

            if (observable instanceof CifraEventBroadcaster) {

                if (actionEvent.getType() == EventType.assinatura_ativa) {

                    // This class's own assinatura_ativa broadcasts come back here too, setting the
                    // flag a second time.
                    subscribed = true;

                } else if (actionEvent.getType() == EventType.sem_assinatura_ativa) {

                    subscribed = false;

                } else if (actionEvent.getType() == EventType.assinatura_logada) {

                    // A login success stops the periodic token refresh for good; cancel ends the
                    // timer thread and purge drops its queued tasks.
                    if (refreshTimer != null) {

                        refreshTimer.cancel();
                        refreshTimer.purge();
                        refreshTimer = null;
                    }

                } else if (actionEvent.getType() == EventType.erro_log_assinatura) {

                    // A login error starts the refresh only when no timer is running, so repeated
                    // errors don't create more timers.
                    if (refreshTimer == null) {

                        startRefreshTimer();
                    }
                }
            }
        } catch (Exception e) {

            LOG.error(e.getMessage(), e);
        }

    }

    public Purchase getPurchase() {
        return purchase;
    }

    /**
     * Returns null if any group can't be built, for example before init; queryActivePurchases then
     * matches nothing and loadSkuDetails fails into assinatura_detalhe_on_error.
     */
    public List getAllSkus() {

        try {

            List oldSkuList = getOldSkus();
            List promoSkuList = getPromoSkus();
            List currentSkuList = getCurrentSkus();
            List otherSkuList = getOtherSkus();

            List skuList = new ArrayList<>();
            // Order is old, promo, current, other; an id listed in two groups appears twice.
            skuList.addAll(oldSkuList);
            skuList.addAll(promoSkuList);
            skuList.addAll(currentSkuList);
            skuList.addAll(otherSkuList);

            return skuList;

        } catch (Exception e) {

            LOG.error(e.getMessage(), e);
            return null;
        }

    }

    /**
     * Each group has a fixed number of ids read from string resources.
     */
    public List getOldSkus() {

        try {

            List<String> skus = new ArrayList<>();

            skus.add(context.getString(ResourceIds.oldSku1));
            skus.add(context.getString(ResourceIds.oldSku2));
            skus.add(context.getString(ResourceIds.oldSku3));

            return skus;

        } catch (Exception e) {

            LOG.error(e.getMessage(), e);
            return null;
        }
    }

    public List getCurrentSkus() {

        try {

            List<String> skus = new ArrayList<>();

            skus.add(context.getString(ResourceIds.currentSku1));
            skus.add(context.getString(ResourceIds.currentSku2));
            skus.add(context.getString(ResourceIds.currentSku3));

            return skus;

        } catch (Exception e) {

            LOG.error(e.getMessage(), e);
            return null;
        }
    }

    public List getOtherSkus() {

        try {

            List<String> skus = new ArrayList<>();

            skus.add(context.getString(ResourceIds.otherSku1));
            skus.add(context.getString(ResourceIds.otherSku2));
            skus.add(context.getString(ResourceIds.otherSku3));

            return skus;

        } catch (Exception e) {

            LOG.error(e.getMessage(), e);
            return null;
        }
    }


    /**
     * Runs on the Timer thread every 30 s while the timer lives.
     */
    class TokenRefreshTask extends TimerTask {

        @Override
        public void run() {
            try {

                // Copies the current user token into the shared token before each request, so
                // every request carries the latest one.
                token.setTokenUsuario(Auth.getInstance().getTokenUsuario());
                ControlaVolley.getInstance().enqueueAssinaturaRequest(token, context);

            } catch (Exception e) {

                LOG.error(e.getMessage(), e);
            }

        }
    }

}
