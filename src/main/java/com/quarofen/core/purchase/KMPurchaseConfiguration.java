package com.quarofen.core.purchase;

/**
 * A class to carry configuration information for the in app billing bits and bobs.
 */
public class KMPurchaseConfiguration {
    /**
     * Public key handed to KMPurchaseVerification.verifyPurchase to check purchase signatures.
     */
    private String _licenseKey;

    public String getLicenseKey() {
        return _licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        _licenseKey = licenseKey;
    }
}
