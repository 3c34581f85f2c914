package com.quarofen.core.purchase;

/**
 * The different types of IAPs available to the application
 */
public enum IAPType {
    /**
     * Identifier prefixes ARS, NRS, FS, NC and C map onto these values.
     */
    IAPTypeAutoRenewableSubscription,
    IAPTypeNonRenewableSubscription,
    IAPTypeFreeSubscription,
    IAPTypeNonConsumable,
    IAPTypeConsumable,
    IAPTypeUnknown,
}
