/*
 * Forwards in-app purchase queries from the web layer to the default KMPurchaseManager and answers
 * each one by calling the named JavaScript callback on the given WCWebView. Lookups handled by the
 * manager asynchronously reply from inside a CompletionHandler, while the consumable count and
 * deduction reply at once. Yes/no answers arrive as the text true or false, and lists as JSON
 * built by Gson with QuarofenGsonNamingStrategy. Timestamps and transactions arrive as the raw
 * string the manager returns. No state is kept between calls.
 */
package com.quarofen.webcore.modules;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quarofen.core.CompletionHandler;
import com.quarofen.core.QuarofenGsonNamingStrategy;
import com.quarofen.core.purchase.IAPProduct;
import com.quarofen.core.purchase.KMPurchaseManager;
import com.quarofen.web.bridge.WebCoreModule;
import com.quarofen.web.webview.WCWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * WebCore InApp Purchase module
 */
public class InAppPurchaseModule implements WebCoreModule {

	/**
	 * Returning true permits several instances, which fits a class that holds no fields.
	 */
	@Override
	public boolean allowMultipleInstances() { return true; }

	// InApp purchase specific
	public void canMakePayments(String callback, final WCWebView webView) {
		// Answers synchronously, turning the manager's boolean into the literal true or false for
		// the JavaScript side.
		webView.call(callback, KMPurchaseManager.getDefaultManager().canMakePayments() ? "true" : "false");
	}

	public void getProductInfo(final String callback, String identifier, final WCWebView webView) {
		KMPurchaseManager.getDefaultManager().getProductInfo(identifier, new CompletionHandler<ArrayList<IAPProduct>>() {
			@Override
			public void onCompletion(ArrayList<IAPProduct> result, Exception exception) {
				// A new Gson is built on each completion so field names follow
				// QuarofenGsonNamingStrategy; a null list serializes as the text null and an empty
				// one as [].
				Gson gson = new GsonBuilder().setFieldNamingStrategy(new QuarofenGsonNamingStrategy()).create();
				webView.call(callback, gson.toJson(result));
			}
		});
	}

	/**
	 * Works like getProductInfo but for several identifiers; the manager returns one list for all
	 * of them, sent back as a single JSON array.
	 */
	public void getProductsInfo(final String callback, ArrayList<String> identifiers, final WCWebView webView) {
		KMPurchaseManager.getDefaultManager().getProductsInfo(identifiers, new CompletionHandler<ArrayList<IAPProduct>>() {
			@Override
			public void onCompletion(ArrayList<IAPProduct> result, Exception exception) {
				Gson gson = new GsonBuilder().setFieldNamingStrategy(new QuarofenGsonNamingStrategy()).create();
				webView.call(callback, gson.toJson(result));
			}
		});
	}

	public void addPaymentWithProductIdentifier(final String callback, String productIdentifier, final WCWebView webView) {
		KMPurchaseManager.getDefaultManager().addPaymentWithProductIdentifier(productIdentifier, new CompletionHandler<Boolean>() {
			@Override
			public void onCompletion(Boolean result, Exception exception) {
				// The callback fires only after the manager reports the purchase outcome, with
				// true or false as its argument.
				webView.call(callback, result ? "true" : "false");
			}
		});
	}

	public void hasSubscription(final String callback, String productIdentifier, final WCWebView webView) {
		KMPurchaseManager.getDefaultManager().hasSubscription(productIdentifier, new CompletionHandler<Boolean>() {
			@Override
			public void onCompletion(Boolean result, Exception exception) {
				webView.call(callback, result ? "true" : "false");
			}
		});
	}

	/**
	 * Replies with the list of strings the manager yields, serialized as a JSON array.
	 */
	public void hasSubscriptions(final String callback, List<String> productIdentifiers, final WCWebView webView) {
		KMPurchaseManager.getDefaultManager().hasSubscriptions(productIdentifiers, new CompletionHandler<ArrayList<String>>() {
			@Override
			public void onCompletion(ArrayList<String> result, Exception exception) {
				Gson gson = new GsonBuilder().setFieldNamingStrategy(new QuarofenGsonNamingStrategy()).create();
				webView.call(callback, gson.toJson(result));
			}
		});
	}

	public void validateSubscription(final String callback, String productIdentifier, final WCWebView webView) {
		// The bridge name validateSubscription maps to the manager's validSubscription, and the
		// answer is sent as true or false.
		KMPurchaseManager.getDefaultManager().validSubscription(productIdentifier, new CompletionHandler<Boolean>() {
			@Override
			public void onCompletion(Boolean result, Exception exception) {
				webView.call(callback, result ? "true" : "false");
			}
		});
	}

	public void validateSubscriptions(final String callback, List<String> productIdentifiers, final WCWebView webView) {
		KMPurchaseManager.getDefaultManager().validSubscriptions(productIdentifiers, new CompletionHandler<ArrayList<String>>() {
			@Override
			public void onCompletion(ArrayList<String> result, Exception exception) {
				Gson gson = new GsonBuilder().setFieldNamingStrategy(new QuarofenGsonNamingStrategy()).create();
				webView.call(callback, gson.toJson(result));
			}
		});
	}

	public void restoreTransactions(String callback, WCWebView webView) {
		// Nothing to restore; only the callback is invoked.
		webView.call(callback);
	}

	public void getPurchaseTimestamp(final String callback, String productIdentifier, final WCWebView webView) {
		KMPurchaseManager.getDefaultManager().getPurchaseTimestamp(productIdentifier, new CompletionHandler<String>() {
			@Override
			public void onCompletion(String result, Exception exception) {
				// The timestamp string is passed as is, without JSON quoting, so its format is
				// whatever the manager produces.
				webView.call(callback, result);
			}
		});
	}

	public void getExpirationTimestamp(final String callback, String productIdentifier, final WCWebView webView) {
		// No expiration timestamp available; always returns an empty string.
		webView.call(callback, "");
	}

	/**
	 * Synchronous: the manager's int count goes straight into the callback as a decimal string, so
	 * 3 becomes "3".
	 */
	public void getAmountForConsumable(final String callback, String productIdentifier, final WCWebView webView) {
		int count = KMPurchaseManager.getDefaultManager().getAmountForConsumable(productIdentifier);
		webView.call(callback, String.valueOf(count));
	}

	/**
	 * Deducts first, then calls the callback with no argument as a completion signal; the new
	 * balance has to be read with getAmountForConsumable.
	 */
	public void deductAmountForConsumable(String callback, String productIdentifier, int amount, final WCWebView webView) {
		KMPurchaseManager.getDefaultManager().deductAmountForConsumable(productIdentifier, amount);
		webView.call(callback);
	}

	public void hasNonConsumable(final String callback, String productIdentifier, final WCWebView webView) {
		KMPurchaseManager.getDefaultManager().hasNonConsumable(productIdentifier, new CompletionHandler<Boolean>() {
			@Override
			public void onCompletion(Boolean result, Exception exception) {
				webView.call(callback, result ? "true" : "false");
			}
		});
	}

	public void getTransactionForProductIdentifier(final String callback, final String productIdentifier, final WCWebView webView) {
		KMPurchaseManager.getDefaultManager().getTransactionForProductIdentifier(productIdentifier, new CompletionHandler<String>() {
			@Override
			public void onCompletion(String result, Exception exception) {
				// The transaction string is passed through unquoted, like the purchase timestamp.
				webView.call(callback, result);
			}
		});
	}

}
