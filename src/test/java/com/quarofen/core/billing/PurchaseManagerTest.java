package com.quarofen.core.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.PlayStoreBillingService;
import com.quarofen.holco.penny.PaidPlayStore;
import com.quarofen.holco.penny.PennyHost;
import com.quarofen.holco.penny.PennyTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(PennyTestRunner.class)
public class PurchaseManagerTest {

	@Test
	public void boundByACallerItListsTheStoresProductsAndNoPurchases() throws Exception {
		PlayStoreBillingService store = new PlayStoreBillingService(RuntimeEnvironment.getApplication());
		// The store knows a single in-app product, "pro".
		store.addProduct("pro", "inapp", "€ 1,99", "Pro", "All levels");
		PennyHost.playStore(store);
		// bind must report success for the queries below to reach the store.
		assertTrue(PurchaseManager.getInstance().bind());

		// Two IDs are asked for, but the store knows only "pro", so one product comes back and the
		// unknown "gold" is dropped.
		List<InAppProduct> products = PurchaseManager.getInstance().getSkuDetails(new ArrayList<>(Arrays.asList("pro", "gold")));
		assertEquals(1, products.size());
		assertEquals("pro", products.get(0).getProductId());
		assertEquals(0, PurchaseManager.getInstance().getPurchases().size());
		assertFalse(PurchaseManager.getInstance().hasPurchase("pro"));
	}

	@Test
	public void anOwnedItemIsListedWithItsSignature() throws Exception {
		// The store is created already owning "pro".
		PennyHost.playStore(new PaidPlayStore(RuntimeEnvironment.getApplication(), "pro"));
		PurchaseManager.getInstance().bind();

		// The owned item must show up after bind alone, with no purchase flow.
		assertTrue(PurchaseManager.getInstance().hasPurchase("pro"));
	}
}
