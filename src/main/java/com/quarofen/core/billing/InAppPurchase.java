package com.quarofen.core.billing;

/**
 * Purchase description.
 */
public class InAppPurchase {
	
	private String _developerPayload;	

	private String _packageName;
	
	private String _productId;

	private int _purchaseState;
	
	private long _purchaseTime;

	private String _purchaseToken;
	
	/**
	 * @return A developer-specified string that contains supplemental information about an order.
	 */
	public String getDeveloperPayload () {
	
		return _developerPayload;
	}
	
	/**
	 * @return The application package from which the purchase originated.
	 */
	public String getPackageName () {
	
		return _packageName;
	}

	/**
	 * @return A product identifier describing the product.
	 */
	public String getProductId() {
		return _productId;
	}
	
	/**
	 * @return The state of the purchase.
	 */
	public int getPurchaseState () {
	
		return _purchaseState;
	}
	
	/**
	 * @return The time the product was purchased, in milliseconds since the epoch (Jan 1, 1970).
	 */
	public long getPurchaseTime () {
	
		return _purchaseTime;
	}

	/**
	 * @return A token that uniquely identifies a purchase for a given product and user pair.
	 * This will allow to perform operations like: consume
	 */
	public String getPurchaseToken () {
	
		return _purchaseToken;
	}
	
	/**
	 * Set the developer-specified string that contains supplemental information about an order.
	 *
	 * @param developerPayload
	 */
	public void setDeveloperPayload (String developerPayload) {
	
		this._developerPayload = developerPayload;
	}

	/**
	 * Set the package name
	 * 
	 * @param packageName
	 */
	public void setPackageName (String packageName) {
	
		this._packageName = packageName;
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
	 * Set purchase time in ms 
	 *
	 * @param purchaseTime
	 */
	public void setPurchaseTime (long purchaseTime) {
	
		this._purchaseTime = purchaseTime;
	}

	/**
	 * Set purchase state
	 * @param purchaseState
	 */
	public void setPurchaseState (int purchaseState) {
	
		this._purchaseState = purchaseState;
	}
	
	/**
	 * Set purchase token
	 *
	 * @param purchaseToken
	 */
	public void setPurchaseToken (String purchaseToken) {
	
		this._purchaseToken = purchaseToken;
	}
}
