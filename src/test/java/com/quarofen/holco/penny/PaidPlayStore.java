package com.quarofen.holco.penny;

import android.content.Context;
import android.os.Bundle;

import com.android.vending.billing.PlayStoreBillingService;

/**
 * The Play Store's billing stand-in set to paid, by the tests alone: the user owns one in-app item,
 * whose data is signed with the store's own key, which the app is not given.
 */
public class PaidPlayStore extends PlayStoreBillingService {
	private final String _sku;

	public PaidPlayStore(Context context, String sku) {
		super(context);
		_sku = sku;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle owned = super.getPurchases(apiVersion, packageName, type, continuationToken);
		if (type.equals("inapp")) {
			owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(_sku);
			owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add("{\"orderId\":\"GPA.1\",\"packageName\":\"" + packageName + "\",\"productId\":\"" + _sku
					+ "\",\"purchaseTime\":1500000000000,\"purchaseState\":0,\"developerPayload\":\"\",\"purchaseToken\":\"token." + _sku + "\"}");
			owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("c2lnbmVkIGJ5IHRoZSBzdG9yZQ==");
		}
		return owned;
	}
}
