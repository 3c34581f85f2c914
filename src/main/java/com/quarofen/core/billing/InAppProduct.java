package com.quarofen.core.billing;

/**
 * Product description, as listed by the store's SKU details.
 */
public class InAppProduct {

	private String _description;

	private String _price;

	private String _productId;

	private String _title;

	private String _type;

	/**
	 * @return A product identifier describing the product.
	 */
	public String getProductId () {
		return _productId;
	}

	/**
	 * Set the product description
	 *
	 * @param description
	 */
	public void setDescription (String description) {
		this._description = description;
	}

	/**
	 * Set the formatted price, with its currency sign
	 *
	 * @param price
	 */
	public void setPrice (String price) {
		this._price = price;
	}

	/**
	 * Set product identifier
	 *
	 * @param productId
	 */
	public void setProductId (String productId) {
		this._productId = productId;
	}

	/**
	 * Set the product title
	 *
	 * @param title
	 */
	public void setTitle (String title) {
		this._title = title;
	}

	/**
	 * Set the product type ("inapp" or "subs")
	 *
	 * @param type
	 */
	public void setType (String type) {
		this._type = type;
	}
}
