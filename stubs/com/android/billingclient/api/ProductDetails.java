// Stand-in for Google Play Billing's ProductDetails: a product the stand-in store offers, with its price
// (a subscription has one offer with one pricing phase).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Any product type other than "inapp" is built as a subscription, and each one gets exactly one
 * offer with one pricing phase at the given price and "offer-" plus the product id as its token;
 * Play Billing's class reads the type and offers from the product's data and can list several
 * offers and phases, with tokens issued by Google Play.
 */
public final class ProductDetails {

    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(String productId, String productType, String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
        this.productId = productId;
        this.productType = productType;
        if (productType.equals("inapp")) {
            oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros, priceCurrencyCode);
            subscriptionOfferDetails = null;
        } else {
            oneTimePurchaseOfferDetails = null;
            PricingPhase phase = new PricingPhase(formattedPrice, priceAmountMicros, priceCurrencyCode);
            subscriptionOfferDetails = Collections.singletonList(
                    new SubscriptionOfferDetails("offer-" + productId, new PricingPhases(Collections.singletonList(phase))));
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        PricingPhase(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }
}
