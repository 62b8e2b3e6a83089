// Plain stand-in for Google Play Billing's ProductDetails (a billing service, not rebuilt): a product as the stand-in BillingClient lists it, at 0.99 USD (a one-time offer for an in-app product, one offer of one pricing phase for a subscription).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class ProductDetails {
    /**
     * Every product gets this one price; the real client reports the price set in the Play Console
     * for the user's country.
     */
    private static final long PRICE_AMOUNT_MICROS = 990000L;
    private static final String PRICE_CURRENCY_CODE = "USD";
    private static final String FORMATTED_PRICE = "$0.99";

    public static final class OneTimePurchaseOfferDetails {
        OneTimePurchaseOfferDetails() {
        }

        public long getPriceAmountMicros() {
            return PRICE_AMOUNT_MICROS;
        }

        public String getPriceCurrencyCode() {
            return PRICE_CURRENCY_CODE;
        }

        public String getFormattedPrice() {
            return FORMATTED_PRICE;
        }
    }

    public static final class PricingPhase {
        PricingPhase() {
        }

        public long getPriceAmountMicros() {
            return PRICE_AMOUNT_MICROS;
        }

        public String getPriceCurrencyCode() {
            return PRICE_CURRENCY_CODE;
        }

        public String getFormattedPrice() {
            return FORMATTED_PRICE;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList = new ArrayList<>();

        PricingPhases() {
            pricingPhaseList.add(new PricingPhase());
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases = new PricingPhases();

        SubscriptionOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    private final String productId;
    private final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getName() {
        return productId;
    }

    public String getTitle() {
        return productId;
    }

    public String getDescription() {
        // The description is always empty and the name and title are the product id; the real
        // values come from the Play Console listing.
        return "";
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(productType) ? new OneTimePurchaseOfferDetails() : null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        if (!BillingClient.ProductType.SUBS.equals(productType)) {
            return null;
        }
        List<SubscriptionOfferDetails> offers = new ArrayList<>();
        offers.add(new SubscriptionOfferDetails("standin-offer-" + productId));
        return offers;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId='" + productId + "', productType='" + productType + "'}";
    }
}
