/*
 * Checks the in-app purchase module as a web page calls it through the bridge, against a test
 * billing service bound in place of the store. sellingApp launches the app, finishes its pages,
 * installs the given store, binds the default purchase manager's service connection and returns
 * the current page. Each test then sends module calls by method name, with a callback name and
 * arguments, and waits for the eval scripts that come back. One test covers product info and an
 * unpaid purchase flow; the other uses a store that reports an owned item, which still reads as
 * not owned because the configuration makes no key.
 */
package com.quarofen.webcore.modules;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.android.vending.billing.PlayStoreBillingService;
import com.android.vending.billing.PlayStoreBuyActivity;
import com.quarofen.core.purchase.KMPurchaseConfiguration;
import com.quarofen.core.purchase.KMPurchaseManager;
import com.quarofen.holco.penny.PaidPlayStore;
import com.quarofen.holco.penny.PennyActivity;
import com.quarofen.holco.penny.PennyHost;
import com.quarofen.holco.penny.PennyTestRunner;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(PennyTestRunner.class)
public class InAppPurchaseModuleTest {
	/**
	 * The module's fully qualified class name, passed with every bridge call to pick this module.
	 */
	private static final String MODULE = InAppPurchaseModule.class.getName();
	/**
	 * Set by sellingApp. The purchase test uses it to find the buy intent sender request and to
	 * deliver the buy screen's result.
	 */
	private PennyActivity _main;

	@Test
	public void aPageGetsTheUnpaidAnswersOfThePlayStore() throws Exception {
		PlayStoreBillingService store = new PlayStoreBillingService(RuntimeEnvironment.getApplication());
		store.addProduct("NC.pro", "inapp", "€ 1,99", "Pro", "All levels");
		store.addProduct("C.coins.100", "inapp", "€ 0,99", "Coins", "100 coins");
		WebView page = sellingApp(store);
		String pro = "{\"price\":\"€ 1,99\",\"productIdentifier\":\"NC.pro\",\"description\":\"All levels\",\"title\":\"Pro\"}";
		String coins = "{\"price\":\"€ 0,99\",\"productIdentifier\":\"C.coins.100\",\"description\":\"100 coins\",\"title\":\"Coins\"}";
		// Each call names the callback its answer is evaluated with: a, b and c. getProductsInfo
		// asks for three identifiers, but NC.gold was never added to the store, so c receives only
		// the two known products, in order.
		PennyHost.page(page, MODULE, "canMakePayments", "a");
		PennyHost.page(page, MODULE, "getProductInfo", "b", "NC.pro");
		PennyHost.page(page, MODULE, "getProductsInfo", "c", Arrays.asList("NC.pro", "C.coins.100", "NC.gold"));
		PennyHost.awaitScripts(page, "eval(a(true))", "eval(b([" + pro + "]))", "eval(c([" + pro + "," + coins + "]))");

		// Asks to buy NC.pro. The buy screen's result is fed back below, and the page's d callback
		// must receive false.
		PennyHost.page(page, MODULE, "addPaymentWithProductIdentifier", "d", "NC.pro");
		// The Play Store's part: the buy intent opens its screen, whose result returns to the main screen.
		for (int i = 0; i < 20 && shadowOf(_main).getLastIntentSenderRequest() == null; i++) {
			PennyHost.idle();
		}
		ShadowActivity.IntentSenderRequest buy = shadowOf(_main).getLastIntentSenderRequest();
		// Sending the request starts the store's buy activity. Building that activity from the
		// next started intent gives its result code and intent, which go back to _main under the
		// request's code.
		buy.send();
		PlayStoreBuyActivity screen = Robolectric.buildActivity(PlayStoreBuyActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		shadowOf(_main).callOnActivityResult(buy.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

		// Each method is called with a callback named after itself, for a subscription identifier
		// the store never added.
		for (String method : new String[] { "hasSubscription", "validateSubscription", "getPurchaseTimestamp", "hasNonConsumable", "getTransactionForProductIdentifier" }) {
			PennyHost.page(page, MODULE, method, method, "ARS.club.1");
		}
		PennyHost.page(page, MODULE, "hasSubscriptions", "subscriptions", Arrays.asList("ARS.club.1"));
		PennyHost.page(page, MODULE, "validateSubscriptions", "valid", Arrays.asList("ARS.club.1"));
		PennyHost.page(page, MODULE, "restoreTransactions", "restored");
		PennyHost.page(page, MODULE, "getExpirationTimestamp", "expires", "ARS.club.1");
		PennyHost.page(page, MODULE, "deductAmountForConsumable", "deducted", "C.coins.100", 5);
		PennyHost.page(page, MODULE, "getAmountForConsumable", "amount", "C.coins.100");
		// All answers are awaited together. For the unknown subscription, the boolean answers are
		// false, the timestamps are empty strings, the transaction is null, the lists are empty
		// and the amount is 0; the deduct and restore callbacks take no argument.
		PennyHost.awaitScripts(page, "eval(d(false))", "eval(hasSubscription(false))", "eval(validateSubscription(false))", "eval(getPurchaseTimestamp(''))",
				"eval(hasNonConsumable(false))", "eval(getTransactionForProductIdentifier(null))", "eval(subscriptions([]))", "eval(valid([]))", "eval(restored())",
				"eval(expires(''))", "eval(deducted())", "eval(amount(0))");
	}

	@Test
	public void anOwnedItemFailsVerificationWithoutTheStoresKey() throws Exception {
		// This store is built with NC.pro, yet owned is false and bought is the empty string,
		// since the purchase configuration holds no key to verify the purchase with.
		WebView page = sellingApp(new PaidPlayStore(RuntimeEnvironment.getApplication(), "NC.pro"));
		PennyHost.page(page, MODULE, "hasNonConsumable", "owned", "NC.pro");
		PennyHost.page(page, MODULE, "getPurchaseTimestamp", "bought", "NC.pro");
		PennyHost.awaitScripts(page, "eval(owned(false))", "eval(bought(''))");
	}

	/** The app started, with purchases set up as a caller does (no key is made), bound to the Play Store. */
	private WebView sellingApp(PlayStoreBillingService store) throws Exception {
		_main = PennyHost.launch().get();
		PennyHost.finishPages(_main);
		PennyHost.playStore(store);
		// The manager comes from a fresh default configuration. Its service connection is bound to
		// the store's bind action and package, so the module reaches the store installed just
		// before.
		KMPurchaseManager manager = KMPurchaseManager.getDefaultManager(new KMPurchaseConfiguration());
		_main.bindService(new Intent(PlayStoreBillingService.ACTION_BIND).setPackage(PlayStoreBillingService.PACKAGE), manager.getInAppBillingServiceConnection(), Context.BIND_AUTO_CREATE);
		return PennyHost.currentPage();
	}
}
