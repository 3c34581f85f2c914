/*
 * Wraps the Google Play in-app billing service (API version 3) behind one shared instance that
 * looks up products, starts purchases, checks their results and reports what the user owns. The
 * caller binds the service with the connection from getInAppBillingServiceConnection, which fills
 * _inAppBillingService once the service connects. A purchase needs three calls in order:
 * getProductsInfo fills the product cache, addPaymentWithProductIdentifier launches the buy flow,
 * and handlePaymentResponse checks the activity result and completes the stored handler. Ownership
 * queries use internalGetPurchasedItems on a worker thread, and consumable credit counts are kept
 * in shared preferences under keys built from the real product identifier.
 */
package com.quarofen.core.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.quarofen.core.CompletionHandler;
import com.quarofen.core.activity.KMActivity;
import com.quarofen.core.application.KMApplication;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.SharedPreferencesUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class KMPurchaseManager {

    /**
     * Request code used both when launching the buy intent and when reporting an immediate buy
     * failure through triggerOnActivityResult, so both outcomes reach the activity under the same
     * code.
     */
    public static final int INTENT_BUY_REQUEST_CODE = 5389;
    /**
     * Billing API version passed to every call on the service.
     */
    private static final int  IN_APP_BILLING_API_VERSION = 3;
    /**
     * Created lazily by getDefaultManager(configuration); the no-argument getDefaultManager
     * returns null until that has happened.
     */
    private static KMPurchaseManager _instance;
    /**
     * Handler of the current purchase. Each addPaymentWithProductIdentifier call overwrites it, so
     * handlePaymentResponse completes only the latest purchase's handler.
     */
    private CompletionHandler<Boolean> _onPurchaseDone;
    /**
     * Products from the last getProductsInfo calls, keyed by the productId in Play's detail JSON;
     * a purchase is refused for any identifier that is not a key here.
     */
    private HashMap<String, IAPProduct> _availableProducts;
    /**
     * Serializes product queries and purchase starts, which each run on their own thread;
     * internalGetPurchasedItems does not take this lock.
     */
    private Object PURCHASE_LOCK = new Object();
    private ServiceConnection _inAppBillingServiceConnection;
    /**
     * Null until the caller has bound the connection and the service has connected, and reset to
     * null on disconnect.
     */
    private IInAppBillingService _inAppBillingService;
    /**
     * Random value sent with the current buy request and compared with the developerPayload in the
     * returned purchase data.
     */
    private String _purchaseDeveloperPayload;
    private KMPurchaseConfiguration _purchaseConfiguration;


    /**
     * Only builds the connection and the empty cache; binding the connection is left to the
     * caller.
     */
    public KMPurchaseManager(KMPurchaseConfiguration purchaseConfiguration) {
        _purchaseConfiguration = purchaseConfiguration;
        _inAppBillingServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                _inAppBillingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                _inAppBillingService = IInAppBillingService.Stub.asInterface(service);
            }
        };
        _availableProducts = new HashMap<String, IAPProduct>();
    }

    /**
     * Get the one and only instance of the KMPurchaseManager object.
     *
     * @return Instance of KMPurchaseManager.
     */
    public static KMPurchaseManager getDefaultManager() {
        return _instance;
    }

    /**
     * Get the one and only instance of the KMPurchaseManager object.
     *
     * @return Instance of KMPurchaseManager.
     */
    public static KMPurchaseManager getDefaultManager(KMPurchaseConfiguration purchaseConfiguration) {
        // The configuration is used on the first call only; later calls return the existing
        // instance and ignore their argument.
        if (_instance == null) {
            _instance = new KMPurchaseManager(purchaseConfiguration);
        }

        return _instance;
    }

    public ServiceConnection getInAppBillingServiceConnection() {
        return _inAppBillingServiceConnection;
    }

    public IInAppBillingService getInAppBillingService() {
        return _inAppBillingService;
    }

    /**
     * Check if able to make payments
     */
    public boolean canMakePayments() {
        // Stays false if the service is not connected, if the remote call throws, or if the check
        // for "subs" support returns a non-zero code.
        boolean success = false;

        try {
            if ((_inAppBillingService != null) && (_inAppBillingService.isBillingSupported(IN_APP_BILLING_API_VERSION, KMApplication.getCurrent().getPackageName(), "subs") == 0)) {
                success = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return success;
    }

    public void getProductInfo(final String identifiers,final CompletionHandler<ArrayList<IAPProduct>> onFinish) {
        ArrayList<String> identifierList = new ArrayList<String>();
        identifierList.add(identifiers);
        getProductsInfo(identifierList,onFinish);

    }

    /**
     * Download information from Google Play about a set of product Identifiers.
     * The product identifiers are a set of strings that the developer sets up on the
     * on the Google Play account
     *
     * @param productIdentifiers
     * @param onFinish
     */
    public void getProductsInfo(final ArrayList<String> productIdentifiers, final CompletionHandler<ArrayList<IAPProduct>> onFinish) {

        // The work and the onFinish callback both run on this new thread, not on the caller's
        // thread.
        new Thread(new Runnable() {
            public void run() {
                synchronized (PURCHASE_LOCK) {
                    ArrayList<IAPProduct> products = new ArrayList<IAPProduct>();
                    try {
                        // A null or empty list completes at once with an empty list and never
                        // contacts the service.
                        if (productIdentifiers == null ) onFinish.onCompletion(products, null);
                        else if (productIdentifiers.size() == 0)  onFinish.onCompletion(products, null);
                        else {
                            Bundle querySkus = new Bundle();
                            querySkus.putStringArrayList("ITEM_ID_LIST", productIdentifiers);
                            // The billing type for the whole query comes from the first
                            // identifier, so ["ARS.monthly", "C.gems.100"] is queried as "subs"
                            // only.
                            Bundle skuDetails = _inAppBillingService.getSkuDetails(IN_APP_BILLING_API_VERSION, KMApplication.getCurrent().getPackageName(),KMPurchaseUtils.getGooglePurchaseType(productIdentifiers.get(0)), querySkus);
                            int response = skuDetails.getInt("RESPONSE_CODE");
                            // A non-zero response code skips parsing, but onFinish is still
                            // called, with an empty list.
                            if (response == 0) {
                                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                                for (String thisResponse : responseList) {
                                    JSONObject object = new JSONObject(thisResponse);
                                    IAPProduct product = new IAPProduct();
                                    product.setPrice(object.getString("price"));
                                    product.setProductIdentifier(object.getString("productId"));
                                    product.setDescription(object.getString("description"));
                                    product.setTitle(object.getString("title"));
                                    products.add(product);
                                    // Each parsed product is also cached so that
                                    // addPaymentWithProductIdentifier can find it by the same
                                    // productId string.
                                    _availableProducts.put(object.getString("productId"), product);

                                }
                              }
                            onFinish.onCompletion(products, null);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        onFinish.onCompletion(products, null);
                    } catch (JSONException e) {
                        // Products parsed before the bad entry are still returned and stay in the
                        // cache.
                        e.printStackTrace();
                        onFinish.onCompletion(products, null);
                    } }
            }
        }).start();
    }

    /**
     * Add a product identifier to the purcahse queue.
     *
     * @param productIdentifier Build in products
     * @param onFinish
     */
    public void addPaymentWithProductIdentifier(final String productIdentifier, final CompletionHandler<Boolean> onFinish) {

        new Thread(new Runnable() {
            public void run() {
                synchronized (PURCHASE_LOCK) {
                    try {
                        // Stored before any check, so each failure path below and the later
                        // handlePaymentResponse complete the same handler.
                        _onPurchaseDone = onFinish;
                        if (_inAppBillingService == null) {
                            _onPurchaseDone.onCompletion(false, null);
                            return;
                        }

                        // getProductsInfo must have returned this exact identifier first;
                        // otherwise the purchase fails here with false.
                        IAPProduct product = _availableProducts.get(productIdentifier);
                        if (product == null) {
                            _onPurchaseDone.onCompletion(false, null);
                            return;
                        }
                        // A new payload for every attempt overwrites the previous one, so only
                        // data from the latest buy request can pass the payload check.
                        _purchaseDeveloperPayload = UUID.randomUUID().toString();
                        Bundle buyIntentBundle = _inAppBillingService.getBuyIntent(IN_APP_BILLING_API_VERSION,KMApplication.getCurrent().getPackageName(), product.getProductIdentifier(), KMPurchaseUtils.getGooglePurchaseType(product.getProductIdentifier()), _purchaseDeveloperPayload);
                        int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                        // On code 0 the buy screen is started from the main activity, and the
                        // outcome arrives later as an activity result with
                        // INTENT_BUY_REQUEST_CODE.
                        if ( responseCode == 0) {
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            ContextUtils.getInstance().getMainActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), INTENT_BUY_REQUEST_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                        } else {
                            // On a non-zero code the failure is passed to the activity's result
                            // path as RESULT_CANCELED with the response code attached, instead of
                            // completing the handler here.
                            Intent data = new Intent();
                            data.putExtra("RESPONSE_CODE",responseCode);
                            ((KMActivity)ContextUtils.getInstance().getMainActivityContext()).triggerOnActivityResult(INTENT_BUY_REQUEST_CODE, Activity.RESULT_CANCELED,data);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        _onPurchaseDone.onCompletion(false, null);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                        _onPurchaseDone.onCompletion(false, null);
                    }
                }
            }
        }).start();
    }

    /**
     * Runs on the caller's thread and completes _onPurchaseDone, so
     * addPaymentWithProductIdentifier must have run first. It reports true only when the result is
     * RESULT_OK, the response code is 0, data and signature are non-empty, the signature verifies
     * with the configured license key and the payload matches.
     */
    public void handlePaymentResponse(final int resultCode, final Intent data) {

        //we must have data
        if (data == null) {
            _onPurchaseDone.onCompletion(false, null);
            return;
        }

        // A missing RESPONSE_CODE extra defaults to 0 and so counts as success here.
        final int responseCode = data.getIntExtra("RESPONSE_CODE",0);
        final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        //if we got a result ok  and a response 0
        if ((resultCode == Activity.RESULT_OK) && (responseCode == 0)) {

            //we must have a signature and data
            if (StringUtils.isEmpty(dataSignature) || StringUtils.isEmpty(purchaseData)) {
                _onPurchaseDone.onCompletion(false, null);
                return;
            }

            boolean purchaseIsValid = KMPurchaseVerification.verifyPurchase(_purchaseConfiguration.getLicenseKey(), purchaseData, dataSignature);
            if (purchaseIsValid == false) {
                _onPurchaseDone.onCompletion(false, null);
                return;
            }

            //check if the data has our developer payload that we compute
            try {
                JSONObject jsonObject = new JSONObject(purchaseData);
                String developerPayload = jsonObject.getString("developerPayload");
                // StringUtils.equals accepts nulls, so a missing payload on either side fails
                // unless both are null.
                if (StringUtils.equals(developerPayload, _purchaseDeveloperPayload) == false) {
                    _onPurchaseDone.onCompletion(false, null);
                    return;
                }

                //this is consumable stuff ...
                String productId = jsonObject.getString("productId");
                // A consumable is consumed and credited before success is reported; a
                // RemoteException while consuming turns the result into false.
                if (KMPurchaseUtils.determineIAPType(productId) == IAPType.IAPTypeConsumable) {
                    handleConsumable(jsonObject);
                }

                _onPurchaseDone.onCompletion(true,null);
            }  catch (JSONException e) {
                e.printStackTrace();
                _onPurchaseDone.onCompletion(false, null);
            } catch (RemoteException e) {
                e.printStackTrace();
                _onPurchaseDone.onCompletion(false, null);
            }

        } else {
            _onPurchaseDone.onCompletion(false, null);
        }
    }

    /**
     * Saves the purchase JSON as the receipt, consumes the purchase by its token and, on response
     * 0, adds the product's count to its stored credits. For "C.gems.100" with 40 stored under
     * IAP_TRANSACTION_gems, the count becomes 140. The receipt is saved before consuming, so it is
     * kept even if consuming fails.
     */
    private void handleConsumable(JSONObject jsonObject) throws JSONException,RemoteException {
        String productId = jsonObject.getString("productId");
        String purchaseToken = jsonObject.getString("purchaseToken");
        String localId = KMPurchaseUtils.realProductIdentifier(productId);
        // Checked again because internalFetchPurchasesFromBundle also calls this method.
        if (KMPurchaseUtils.determineIAPType(productId)  == IAPType.IAPTypeConsumable) {
            SharedPreferencesUtility.saveString("IAP_TRANSACTION_RECEIPT_" + localId, jsonObject.toString());
            int response = _inAppBillingService.consumePurchase(IN_APP_BILLING_API_VERSION, KMApplication.getCurrent().getPackageName(), purchaseToken);
            if (response == 0) {
                int amount = SharedPreferencesUtility.getInt("IAP_TRANSACTION_" + localId);
                amount += KMPurchaseUtils.countForConsumable(productId);
                SharedPreferencesUtility.saveInt("IAP_TRANSACTION_" + localId, amount);
            }
        }
    }


    /**
     * Is there subscription with the given product identifier.
     *
     * @param productIdentifier Build in products
     * @param onFinish
     */
    public void validSubscription(String productIdentifier, CompletionHandler<Boolean> onFinish) {
        hasSubscription(productIdentifier, onFinish);
    }

    /**
     * Check if there is subscription for the set of product identifiers.
     *
     * @param productIdentifiers Set of products
     * @param onFinish
     */
    public void validSubscriptions(List<String> productIdentifiers, CompletionHandler<ArrayList<String>> onFinish) {
        hasSubscriptions(productIdentifiers, onFinish);
    }

    /**
     * Check if there is subscription with the given product identifier.
     *
     * @param productIdentifier Build in products
     * @param onFinish
     */
    public void hasSubscription(final String productIdentifier, final CompletionHandler<Boolean> onFinish) {
        // Checks every verified purchase of either billing type, so an in-app product with the
        // same real identifier also gives true.
        internalGetPurchasedItems(new CompletionHandler<HashMap<String, String>>() {
            @Override
            public void onCompletion(HashMap<String, String> result, Exception error) {

                // Normalized the same way as the keys of the result map, so "ARS.monthly" is
                // searched as "monthly", ignoring case.
                String searchProductIdentifier = KMPurchaseUtils.realProductIdentifier(productIdentifier);
                Set<String> keySet = result.keySet();
                for(String keyProductIdentifier : keySet) {
                    if (StringUtils.equalsIgnoreCase(keyProductIdentifier, searchProductIdentifier) == true) {
                        onFinish.onCompletion(true, null);
                        return;
                    }
                }

                onFinish.onCompletion(false, null);
            }
        });
    }

    /**
     * Check if there is subscription for the set of product identifiers.
     *
     * @param productIdentifiers Set of products
     * @param onFinish
     */
    public void hasSubscriptions(final List<String> productIdentifiers, final CompletionHandler<ArrayList<String>> onFinish) {

        // Returns the matching keys as stored, that is real identifiers. Two inputs that normalize
        // to one key, such as "ARS.monthly" and "NRS.monthly", add "monthly" twice.
        internalGetPurchasedItems(new CompletionHandler<HashMap<String, String>>() {
            @Override
            public void onCompletion(HashMap<String, String> result, Exception error) {
                ArrayList<String> returnProductIdentifiers = new ArrayList<String>();

                for(String productIdentifier : productIdentifiers) {
                    Set<String> keySet = result.keySet();
                    for(String keyProductIdentifier : keySet) {
                        if (StringUtils.equalsIgnoreCase(keyProductIdentifier, KMPurchaseUtils.realProductIdentifier(productIdentifier)) == true) {
                            returnProductIdentifiers.add(keyProductIdentifier);
                        }
                    }
                }

                onFinish.onCompletion(returnProductIdentifiers, null);
            }
        });
    }

    /**
     * Returns the purchase timestamp of the input product identifier.
     *
     * @param onFinish
     */
    public void getPurchaseTimestamp(final String productIdentifier, final CompletionHandler<String> onFinish) {
        // Completes with the purchase time in seconds as a string, or with "" when nothing matches
        // or the data cannot be parsed.
        internalGetPurchasedItems(new CompletionHandler<HashMap<String, String>>() {
            @Override
            public void onCompletion(HashMap<String, String> result, Exception error) {

                String searchProductIdentifier = KMPurchaseUtils.realProductIdentifier(productIdentifier);
                Set<String> keySet = result.keySet();
                for(String keyProductIdentifier : keySet) {

                  if (StringUtils.equalsIgnoreCase(keyProductIdentifier, searchProductIdentifier) == true) {
                        try {
                            String purchaseData = result.get(keyProductIdentifier);
                            JSONObject jsonObject = new JSONObject(purchaseData);
                            // purchaseTime is in milliseconds, so 1500000000000 becomes
                            // "1500000000".
                            int time = (int) (jsonObject.getLong("purchaseTime") /1000);
                            onFinish.onCompletion(""+time, null);
                            return;
                        } catch (JSONException e) {
                            // A parse failure only logs and moves on to the remaining keys.
                            e.printStackTrace();
                        }

                    }
                }

                onFinish.onCompletion("", null);
            }
        });
    }

    /**
     * Retrieves the computed available credits for the given consumable IAP Product.
     * Returns 0 if there are no credits, or if INAPP hasn't been carried out.
     *
     * @param productIdentifier
     * @return
     */
    public int getAmountForConsumable(String productIdentifier) {
        String localId = KMPurchaseUtils.realProductIdentifier(productIdentifier);
        // This is the count that handleConsumable adds to and deductAmountForConsumable lowers.
        int amount = SharedPreferencesUtility.getInt("IAP_TRANSACTION_" + localId);
        return amount;
    }

    /**
     * Deducts the given amount from the stored credits for the given productIdentifier
     *
     * @param productIdentifier
     * @param amount
     */
    public void deductAmountForConsumable(String productIdentifier, int amount) {
        String localId = KMPurchaseUtils.realProductIdentifier(productIdentifier);
        int _amount = SharedPreferencesUtility.getInt("IAP_TRANSACTION_" + localId);
        _amount -= amount;
        // The stored count never goes below zero: 5 stored with 8 deducted is saved as 0.
        if (_amount <= 0) {_amount = 0;}
        SharedPreferencesUtility.saveInt("IAP_TRANSACTION_" + localId,_amount);
    }


    /**
     * Check to see whether the user has purchased the NonConsumable or not.
     */
    public void hasNonConsumable(final String productIdentifier, final CompletionHandler<Boolean> onFinish) {
        // Same matching as hasSubscription: any verified purchase of either type whose real
        // identifier matches, ignoring case.
        internalGetPurchasedItems(new CompletionHandler<HashMap<String, String>>() {
            @Override
            public void onCompletion(HashMap<String, String> result, Exception error) {
                String searchProductIdentifier = KMPurchaseUtils.realProductIdentifier(productIdentifier);
                Set<String> keySet = result.keySet();
                for (String keyProductIdentifier : keySet) {
                    if (StringUtils.equalsIgnoreCase(keyProductIdentifier, searchProductIdentifier) == true) {
                        onFinish.onCompletion(true, null);
                        return;
                    }
                }

                onFinish.onCompletion(false, null);
            }
        });
    }


    /**
     * Return the purchase information for the given product identifier.
     *
     * @param productIdentifier
     * @param onFinish
     */
    public void getTransactionForProductIdentifier(final String productIdentifier,final CompletionHandler<String> onFinish) {

        final String realProductIdentifier = KMPurchaseUtils.realProductIdentifier(productIdentifier);

        // Consumables are answered synchronously from the receipt saved by handleConsumable; other
        // types query the service on a worker thread.
        if (KMPurchaseUtils.determineIAPType(productIdentifier) == IAPType.IAPTypeConsumable) {
            String receipt = SharedPreferencesUtility.getString("IAP_TRANSACTION_RECEIPT_" + realProductIdentifier);
            onFinish.onCompletion(receipt, null);
        } else {
            internalGetPurchasedItems(new CompletionHandler<HashMap<String, String>>() {
                @Override
                public void onCompletion(HashMap<String, String> result, Exception error) {
                    Set<String> keySet = result.keySet();
                    for (String keyProductIdentifier : keySet) {
                        if (StringUtils.equalsIgnoreCase(keyProductIdentifier, realProductIdentifier) == true) {
                            String purchaseData = result.get(keyProductIdentifier);
                            onFinish.onCompletion(purchaseData, null);
                            return;
                        }
                    }

                    onFinish.onCompletion("null", null);
                }
            });
        }

    }

    /**
     * Collects all verified purchased items (subscriptions and in-app products), keyed by real product identifier.
     */
    private void internalGetPurchasedItems(final CompletionHandler<HashMap<String,String>> onFinish) {
        // Subscriptions are read first and in-app items second into one map, so when both have the
        // same real identifier, such as "ARS.pro" and "NC.pro", the in-app data is kept under
        // "pro".
        new Thread(new Runnable() {
            public void run() {
                HashMap<String,String> purchasedProducts = new HashMap<String,String>();
                internalFetchPurchasesFromBundle(KMPurchaseUtils.IN_APP_BILLING_PURCHASE_TYPE_SUBSCRIPTION,purchasedProducts);
                internalFetchPurchasesFromBundle(KMPurchaseUtils.IN_APP_BILLING_PURCHASE_TYPE_IN_APP, purchasedProducts);
                onFinish.onCompletion(purchasedProducts,null);
            }
        }).start();

    }

    /**
     * Reads purchases page by page into purchasedProducts. A non-zero response, missing lists or a
     * RemoteException end it quietly and keep the entries added so far.
     */
    private void internalFetchPurchasesFromBundle(String inAppOrSubscription, HashMap<String, String> purchasedProducts) {
        try {
            String continueToken = null;
            do {
                // A null token asks for the first page; later pages use the token from the
                // previous response.
                Bundle ownedItems = _inAppBillingService.getPurchases(IN_APP_BILLING_API_VERSION, KMApplication.getCurrent().getPackageName(), inAppOrSubscription, continueToken);
                int response = ownedItems.getInt("RESPONSE_CODE");

                if (response != 0)
                    return;
                if (ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") && ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") && ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                    // The three lists are parallel, and index i describes one purchase in each.
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String purchaseData = purchaseDataList.get(i);
                        String signature = signatureList.get(i);
                        String sku = ownedSkus.get(i);

                        //verify the 3 bits of data
                        //must do this even if its a subscription or not because if not it might not be
                        //valid at all
                        boolean purchaseIsValid = KMPurchaseVerification.verifyPurchase( _purchaseConfiguration.getLicenseKey(), purchaseData, signature);
                        if (purchaseIsValid == false)
                            continue;

                        //If this is a consumable, process it
                        if (KMPurchaseUtils.determineIAPType(sku) == IAPType.IAPTypeConsumable) {
                            try {
                                handleConsumable(new JSONObject(purchaseData));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        // Keyed by real identifier, the form the public query methods compare
                        // against.
                        purchasedProducts.put(KMPurchaseUtils.realProductIdentifier(sku), purchaseData);
                    }

                    // A null or empty token ends the loop after this page.
                    continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                } else {
                    return;
                }
            } while (!StringUtils.isEmpty(continueToken));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


}
