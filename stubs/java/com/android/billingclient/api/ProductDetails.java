// Stand-in for the Google Play Billing Library, which no registry here serves.
package com.android.billingclient.api;

import java.util.List;
import java.util.Locale;

public class ProductDetails {

    private final String productId;
    private final String title;
    private final String description;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(String productId, String title, String description, long priceAmountMicros) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        // Each product gets one offer with one phase, and its offer token is the product id,
        // unlike the library's tokens from Google Play.
        this.subscriptionOfferDetails = List.of(new SubscriptionOfferDetails(productId, new PricingPhase(priceAmountMicros)));
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static class SubscriptionOfferDetails {

        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhase pricingPhase) {
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(List.of(pricingPhase));
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static class PricingPhases {

        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static class PricingPhase {

        private final long priceAmountMicros;

        PricingPhase(long priceAmountMicros) {
            this.priceAmountMicros = priceAmountMicros;
        }

        public String getFormattedPrice() {
            // The price is built here from the micros, for example 9_900_000 gives R$ 9,90; the
            // library returns the string that Google Play supplies.
            return String.format(new Locale("pt", "BR"), "R$ %.2f", priceAmountMicros / 1E6d);
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return "BRL";
        }
    }
}
