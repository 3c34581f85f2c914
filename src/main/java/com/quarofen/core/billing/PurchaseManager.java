package com.quarofen.core.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.quarofen.core.activity.KMActivity;
import com.quarofen.core.application.KMApplication;
import com.quarofen.core.touch.utils.ContextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-App Billing Library Helper Methods
 * 
 * Singleton
 * 
 * Uses the Google In-App Billing Version 3
 */
public class PurchaseManager {

	/**
	 * Different response code of in-App Billing
	 * 
	 * @todo Check if this class could not be replaced by static integers.
	 */
	public class ResponseCode {

		public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

		public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

		public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

		public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

		public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

		public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

		public static final int BILLING_RESPONSE_RESULT_OK = 0;

		public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	}
	
	// Constants
	private static final String IN_APP_BILLING_PURCHASE_TYPE_IN_APP = "inapp";

	private static final int IN_APP_BILLING_API_VERSION = 3;
	
	private static final String IN_APP_BILLING_PURCHASE_TYPE_SUBSCRIPTION = "sub";
	
	/**
	 * Singleton instance of this manager
	 */
	private static PurchaseManager _instance = null;
	
	/**
	 * Access the billing service
	 */
	IInAppBillingService _inAppBillingService;
	
	/**
	 * Link to the service of the Android Playstore billing service
	 */
	private ServiceConnection _inAppBillingServiceConnection = new ServiceConnection() {
		
		/*
		 * (non-Javadoc)
		 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
		 */
		@Override
		public void onServiceDisconnected (ComponentName name) {
			
			_inAppBillingService = null;
		}

		/*
		 * (non-Javadoc)
		 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
		 */
		@Override
		public void onServiceConnected (ComponentName name, IBinder service) {
			
			_inAppBillingService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	/**
	 * @return Singleton instance of this manager
	 */
	public static PurchaseManager getInstance() {
		
		if (_instance == null) {
			_instance = new PurchaseManager();
		}
		
		return _instance;
	}
	
	/**
	 * Constructor
	 */
	private PurchaseManager () {
	}
	
	/**
	 * Get available In app products on the store with infos
	 * 
	 * @param skus
	 */
	public List<InAppProduct> getSkuDetails (ArrayList<String> skus)
			throws RemoteException, JSONException {
			
		// Return value
		List<InAppProduct> inAppProducts = null;
		
		if (_inAppBillingService != null
				&& _inAppBillingService
					.isBillingSupported(IN_APP_BILLING_API_VERSION, KMApplication.getCurrent ().getPackageName (),
							IN_APP_BILLING_PURCHASE_TYPE_IN_APP) == ResponseCode.BILLING_RESPONSE_RESULT_OK) {
			
			Bundle skusQueryBundle = new Bundle();
			skusQueryBundle.putStringArrayList("ITEM_ID_LIST", skus);
			
			Bundle skuDetails = _inAppBillingService.getSkuDetails (IN_APP_BILLING_API_VERSION, KMApplication.getCurrent ().getPackageName (),
					IN_APP_BILLING_PURCHASE_TYPE_IN_APP, skusQueryBundle);
			
			int skuDetailsResponse = skuDetails.getInt("RESPONSE_CODE");
			if (skuDetailsResponse == ResponseCode.BILLING_RESPONSE_RESULT_OK) {
				
				// Instantiate the returned values
				inAppProducts = new ArrayList<InAppProduct> ();
				
				// Decode the JSON
				List<String> skuDetailsResponseList = skuDetails.getStringArrayList("DETAILS_LIST");
				for (String skuDetailsString : skuDetailsResponseList) {
					
					JSONObject skuDetailsJson = new JSONObject(skuDetailsString);
					
					InAppProduct inAppProduct = new InAppProduct ();
					
					inAppProduct.setProductId (skuDetailsJson.getString("productId"));
					inAppProduct.setType (skuDetailsJson.getString("type"));
					inAppProduct.setPrice (skuDetailsJson.getString("price"));
					inAppProduct.setTitle (skuDetailsJson.getString("title"));
					inAppProduct.setDescription (skuDetailsJson.getString("description"));
					
					// Add the product to the returned list
					inAppProducts.add (inAppProduct);
				}
			}
		}
		
		return inAppProducts;
	}
	
	/**
	 * Buy a product from its id
	 * 
	 * @param productId
	 * 
	 * @see #buy(InAppProduct, int)
	 */
	public void buy (String productId, int intentRequestCode) throws RemoteException, IntentSender.SendIntentException {
		
		InAppProduct inAppProduct = new InAppProduct ();
		inAppProduct.setProductId (productId);
		
		buy (inAppProduct, intentRequestCode);
	}
	
	/**
	 * Buy a product from a product description
	 * 
	 * @param inAppProduct
	 * @param intentRequestCode
	 *        Referer to User onActivityResult method to check the purchase
	 */
	public void buy (InAppProduct inAppProduct, int intentRequestCode) throws RemoteException, IntentSender.SendIntentException {
		
		if (_inAppBillingService != null
				&& _inAppBillingService
					.isBillingSupported(IN_APP_BILLING_API_VERSION, KMApplication.getCurrent ().getPackageName (),
							IN_APP_BILLING_PURCHASE_TYPE_IN_APP) == ResponseCode.BILLING_RESPONSE_RESULT_OK) {
			
			String developerPayload = "tobegeneraded";
			
			Bundle buyIntentBundle = _inAppBillingService.getBuyIntent (IN_APP_BILLING_API_VERSION, KMApplication.getCurrent ().getPackageName (),
					inAppProduct.getProductId (),
					IN_APP_BILLING_PURCHASE_TYPE_IN_APP,
					developerPayload);
			
			int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
			if (responseCode == ResponseCode.BILLING_RESPONSE_RESULT_OK) {

				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				ContextUtils.getInstance ().getMainActivity ().startIntentSenderForResult(
							pendingIntent.getIntentSender(),
								intentRequestCode,
								new Intent(),
								Integer.valueOf(0),
								Integer.valueOf(0),
								Integer.valueOf(0));
			} else {
				
				// Important: A specific response code can be sent. So start not an intent from the pending intent (as in the branch above), but rather a code directly from the application'
				Intent data = new Intent ();
				data.putExtra ("RESPONSE_CODE", responseCode);
				
				// Trigger on activity result, result for the intent code
				((KMActivity)ContextUtils.getInstance ().getMainActivityContext ()).triggerOnActivityResult (intentRequestCode, Activity.RESULT_CANCELED, data);
			}
			
			// Important: Any 'responseCode' different than RESULT_OK will just be forwarded to the main activty result, if any
		}
	}
	
	/**
	 * Consume a purchase
	 * 
	 * @param inAppPurchase
	 */
	public void consume (final InAppPurchase inAppPurchase) {

		new Thread(new Runnable() {
		    @Override
		    public void run() {
		        
		    	try {
					_inAppBillingService.consumePurchase (IN_APP_BILLING_API_VERSION, KMApplication.getCurrent ().getPackageName (),
							inAppPurchase.getPurchaseToken ());
				} catch (RemoteException e) {
					
					// Do note care
				}
		    }
		}).start();
	}
	
	/**
	 * @return List of the purchases
	 * 
	 * @throws RemoteException
	 * @throws JSONException
	 */
	public List<InAppPurchase> getPurchases () throws RemoteException, JSONException {
		return getPurchases(null);
	}
	
	/**
	 * @return List of the purchases
	 * 
	 * @param continuationToken
	 *          Token to give to continue the search of products
	 * 
	 * @throws RemoteException
	 * @throws JSONException
	 */
	private List<InAppPurchase> getPurchases (String continuationToken) throws RemoteException, JSONException {
	
		List<InAppPurchase> inAppPurchases = null;
		
		if (_inAppBillingService != null
				&& _inAppBillingService
					.isBillingSupported(IN_APP_BILLING_API_VERSION, KMApplication.getCurrent ().getPackageName (),
							IN_APP_BILLING_PURCHASE_TYPE_IN_APP) == ResponseCode.BILLING_RESPONSE_RESULT_OK) {
			
			Bundle purchaseBundle = _inAppBillingService.getPurchases (IN_APP_BILLING_API_VERSION, KMApplication.getCurrent ().getPackageName (),
					IN_APP_BILLING_PURCHASE_TYPE_IN_APP, continuationToken);
			
			int purchaseResponse = purchaseBundle.getInt("RESPONSE_CODE");
			if (purchaseResponse == ResponseCode.BILLING_RESPONSE_RESULT_OK) {
				
				// Instantiate the returned values
				inAppPurchases = new ArrayList<InAppPurchase> ();
				
				
				// Decode JSON content
				List<String> purchaseSkuList = purchaseBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				List<String> purchaseDataList = purchaseBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				List<String> purcharseSignatureList = purchaseBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		
				for (int i = 0; i < purchaseDataList.size (); i++) {
					
					String sku = purchaseSkuList.get(i);
					String purchaseData = purchaseDataList.get(i);
					String signature = purcharseSignatureList.get(i);
					
					// Get the purchase data
					InAppPurchase inAppPurchase = jsonToPurchase (purchaseData);
					
					// Add the purchase to the returned list
					inAppPurchases.add (inAppPurchase);
					
					// TODO Verify signature
				}
				
				String continuAppPurchaseToken = purchaseBundle.getString ("INAPP_CONTINUATION_TOKEN");
				
				// Call recursively the continuation in-app purchase, if any exists
				if (continuAppPurchaseToken != null) {
					List<InAppPurchase> recursiveInAppPurchases = getPurchases (continuAppPurchaseToken);
					if (recursiveInAppPurchases != null) {
						
						inAppPurchases.addAll (recursiveInAppPurchases);
					}
				}
			}
		}
		
		return inAppPurchases;
	}
	
	/**
	 * Check whether a product is listed in the account
	 * 
	 * @param sku
	 * 
	 * @return True if the product is listed in the account, false if not
	 */
	public boolean hasPurchase (String sku) throws RemoteException, JSONException {
		
		List<InAppPurchase> inAppPurchases = getPurchases ();
		if (inAppPurchases == null) {
			return false;
		}
		
		for (InAppPurchase inAppPurchase : inAppPurchases) {
			
			if (StringUtils.equals (inAppPurchase.getProductId (), sku)) {
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Get the response code of the purchase when buying a product
	 * 
	 * @param data
	 * 
	 * @return One of the responseCode supplied
	 */
	public int getPurchaseResponseCode (Intent data) {
		return data == null ? ResponseCode.BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra ("RESPONSE_CODE", ResponseCode.BILLING_RESPONSE_RESULT_ERROR);
	}
	
	/**
	 * Get the purchase associated to a product when bought from the result activity
	 * 
	 * @param data
	 * @return Object of the product containing the purchase
	 * 
	 * @throws JSONException
	 */
	public InAppPurchase getPurchaseData (Intent data) throws JSONException {

		// Return value
		InAppPurchase inAppPurchase = null;
		
		// Check that the bought object is not null
		if (data != null) {
			
			String purchaseDataString = data.getStringExtra ("INAPP_PURCHASE_DATA");
		
			if (!StringUtils.isEmpty (purchaseDataString)) {
				inAppPurchase = jsonToPurchase (purchaseDataString);
			}
		}
		
		return inAppPurchase;
	}
	
	/**
	 * Get the signature associated to the purchase
	 * 
	 * @param data
	 * 
	 * @return The associated signature
	 */
	public String getPurchaseSignature (Intent data) throws JSONException {

		// Return value
		String purchaseSignature = null;
		
		// Check that the bought object is not null
		if (data != null) {
			
			purchaseSignature = data.getStringExtra ("INAPP_DATA_SIGNATURE");
		}
		
		return purchaseSignature;
	}
	
	/**
	 * Bind the service with billing Google play service
	 * 
	 * @return True if the service has been correctly bound, false if not
	 * 
	 * @todo Move that code to service and implement when doing a purchase. Call the purchase mechanism when getting a response from the GooglePlayStore.
	 */
	public boolean bind () {
		
		// Do not bind if no application
		if (KMApplication.getCurrent () == null) {
			return false;
		}
		
		// Call the binder service
		return KMApplication.getCurrent ().bindService (new Intent ("com.android.vending.billing.InAppBillingService.BIND").setPackage ("com.android.vending"),
				_inAppBillingServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Unbind the billing service
	 */
	public void unbind () {

		KMApplication.getCurrent ().unbindService (_inAppBillingServiceConnection);
	}

	/**
	 * Convert JSON in-app purchase data to object
	 * 
	 * @param jsonString
	 * @throws JSONException
	 */
	private InAppPurchase jsonToPurchase (String jsonString) throws JSONException {
		
		JSONObject skuDetailsJson = new JSONObject(jsonString);
			
		InAppPurchase inAppPurchase = new InAppPurchase ();
		
		inAppPurchase.setPackageName (skuDetailsJson.getString("packageName"));
		inAppPurchase.setProductId (skuDetailsJson.getString("productId"));
		inAppPurchase.setPurchaseTime (skuDetailsJson.getLong("purchaseTime"));
		inAppPurchase.setPurchaseState (skuDetailsJson.getInt("purchaseState"));
		inAppPurchase.setDeveloperPayload (skuDetailsJson.getString("developerPayload"));
		inAppPurchase.setPurchaseToken (skuDetailsJson.getString("purchaseToken"));
		
		return inAppPurchase;
	}
}
