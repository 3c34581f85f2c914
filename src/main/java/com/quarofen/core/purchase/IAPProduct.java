package com.quarofen.core.purchase;

/**
 * A product as listed by Google Play. Handed to the page as JSON, with the field names stripped of
 * their underscore: price, productIdentifier, description and title.
 */
public class IAPProduct {
    private String _price;
    private String _productIdentifier;
    private String _description;
    private String _title;

    public String getProductIdentifier() {
        return _productIdentifier;
    }

    public void setPrice(String price) {
        _price = price;
    }

    public void setProductIdentifier(String productIdentifier) {
        _productIdentifier = productIdentifier;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public void setTitle(String title) {
        _title = title;
    }
}
