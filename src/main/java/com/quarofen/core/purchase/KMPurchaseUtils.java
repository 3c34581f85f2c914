/*
 * Parses product identifiers of the form prefix.id.number to derive their IAPType, the identifier
 * without the prefix, the trailing number, and the Play item type ("subs" or "inapp").
 * KMPurchaseManager uses these for preference keys, result-map keys and the item type of billing
 * calls.
 */
package com.quarofen.core.purchase;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class KMPurchaseUtils {

    /**
     * Item type strings passed to the billing service to tell subscriptions from in-app products.
     */
    public static final String IN_APP_BILLING_PURCHASE_TYPE_SUBSCRIPTION = "subs";
    public static final String IN_APP_BILLING_PURCHASE_TYPE_IN_APP = "inapp";


    /**
     * Reads the third dot-separated segment, so "NRS.pass.1440" gives 1440. Any other segment
     * count gives 0, and a non-numeric third segment makes createInteger throw
     * NumberFormatException.
     */
    public static int minutesForNonRenewableSubscription(String productIdentifier) {
        int minutes = 0;
        if (StringUtils.isEmpty(productIdentifier) == false) {
            String[] split = StringUtils.split(productIdentifier, ".");
            if (split.length == 3) {
                String minutesAsString = split[2];
                minutes = NumberUtils.createInteger(minutesAsString);
            }
        }

        return minutes;

    }

    /**
     * Same parsing as minutesForNonRenewableSubscription, used as the number of credits a
     * consumable grants: "C.gems.100" gives 100.
     */
    public static int countForConsumable(String productIdentifier) {
        int minutes = 0;
        if (StringUtils.isEmpty(productIdentifier) == false) {
            String[] split = StringUtils.split(productIdentifier, ".");
            if (split.length == 3) {
                String minutesAsString = split[2];
                minutes = NumberUtils.createInteger(minutesAsString);
            }
        }

        return minutes;

    }

    /**
     * Strips the prefix only when it is a known type: "C.gems.100" becomes "gems", while "gems" or
     * "X.gems" come back unchanged.
     */
    public static String realProductIdentifier(String productIdentifier) {
        IAPType iapType = determineIAPType(productIdentifier);
        if (iapType != IAPType.IAPTypeUnknown) {
            String[] split = StringUtils.split(productIdentifier, ".");
            if (split.length >= 2) {
                productIdentifier = split[1];
            }
        }

        return productIdentifier;
    }

        /**
         * Product identifiers carry their IAP type as a prefix. The format is:
         * <Prefix><.><GooglePlayId><.><OptionalAdditionalStuff>, where the prefix is one of
         * ARS, NRS, C, NC or FS (case insensitive). Anything else is IAPTypeUnknown.
         *
         * @param productId
         * @return
         */
        public static IAPType determineIAPType(String productId) {

            IAPType type = IAPType.IAPTypeUnknown;

            if (StringUtils.isEmpty(productId) == true) {
                return type;
            }

            // StringUtils.split drops empty tokens, so "C..gems" splits to ["C", "gems"] and is
            // still Consumable.
            String[] split = StringUtils.split(productId, ".");
            if (split.length <= 1) {
                return type;
            }

            String searchProduct = split[0];

            if(StringUtils.equalsIgnoreCase(searchProduct, "ARS" ) == true) {
                type = IAPType.IAPTypeAutoRenewableSubscription;
            } else if (StringUtils.equalsIgnoreCase(searchProduct, "NRS" ) == true) {
                type = IAPType.IAPTypeNonRenewableSubscription;
            } else if (StringUtils.equalsIgnoreCase(searchProduct, "C" ) == true) {
                type = IAPType.IAPTypeConsumable;
            } else if (StringUtils.equalsIgnoreCase(searchProduct, "NC" ) == true) {
                type = IAPType.IAPTypeNonConsumable;
            } else if (StringUtils.equalsIgnoreCase(searchProduct, "FS" ) == true) {
                type = IAPType.IAPTypeFreeSubscription;
            }

            return type;

        }

    public static String getGooglePurchaseType(String productId) {
        IAPType iapType = KMPurchaseUtils.determineIAPType(productId);
        return getGooglePurchaseType(iapType);
    }

    /**
     * Every non-subscription type, including IAPTypeUnknown, maps to "inapp"; a bare "gems" is
     * queried as an in-app item.
     */
    public static String getGooglePurchaseType(IAPType iapType) {
        if ((iapType == IAPType.IAPTypeAutoRenewableSubscription) ||
                (iapType == IAPType.IAPTypeNonRenewableSubscription) ||
                (iapType == IAPType.IAPTypeFreeSubscription)) {
            return IN_APP_BILLING_PURCHASE_TYPE_SUBSCRIPTION;
        } else {

            return IN_APP_BILLING_PURCHASE_TYPE_IN_APP;
        }
    }
}
