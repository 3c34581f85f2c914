/*
 * Obtains an API access token in two asynchronous steps and can end a session with a logout call.
 * requestAccessToken first asks the base URL for a nonce with the API key. It then builds a JSON
 * authentication from the nonce, the key and, when the public key asset can be read, its PEM text.
 * That string is signed with RSA over SHA-256 using the PKCS#8 DER private key asset and posted
 * with its Base64 signature. Results reach the caller's CompletionHandler from the request
 * callbacks, and most failures surface as a null result, sometimes with a null exception too.
 */
package com.quarofen.services.api;

import android.util.Base64;
import android.util.Log;

import com.quarofen.core.CompletionHandler;
import com.quarofen.core.QuarofenGsonNamingStrategy;
import com.quarofen.core.request.WCURLRequest;
import com.quarofen.core.request.WCURLResponse;
import com.quarofen.core.touch.utils.AssetUtils;
import com.quarofen.services.api.model.ApiTokenResult;
import com.quarofen.services.api.model.NonceResult;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ApiClient {

	private String _baseUrl;
	/**
	 * Asset names read through AssetUtils on every token request; the constructor only inspects
	 * their extensions.
	 */
	private String _publicKeyFile;
	private String _privateKeyFile;

	public ApiClient(String baseUrl, String publicKeyFile, String privateKeyFile) {
		super();
		_baseUrl = baseUrl;

		_publicKeyFile = publicKeyFile;
		// The extension checks only log; a file with another extension is still used.
		if (!StringUtils.endsWith(_publicKeyFile, ".pem")) {
			Log.i(getClass().getName(),	"Warning: Public key for API should be in .pem format");
		}

		_privateKeyFile = privateKeyFile;
		if (!StringUtils.endsWith(_privateKeyFile, ".der")) {
			Log.i(getClass().getName(),	"Warning: Private key for API should be in .der format");
		}
	}

	/**
	 * Reports a blank key as an IllegalArgumentException without sending anything. Otherwise it
	 * reports a parsed NonceResult on success, (null, null) for a blank body or any parse failure,
	 * and the request's exception, possibly null, when the exception is set or the response is
	 * missing.
	 */
	private void requestNonce(final String apiKey,
			final CompletionHandler<NonceResult> callback) {

		// Validations
		if (StringUtils.isBlank(apiKey)) {

			Log.i(getClass().getName(), "Unable to request nonce. Missing apiKey");
			callback.onCompletion(null, new IllegalArgumentException("Missing apiKey"));

		} else {

			// Create the request
			WCURLRequest nonceRequest = new WCURLRequest(_baseUrl	+ "/application/login/nonce");
			nonceRequest.setParameter("apikey", apiKey);

			nonceRequest.setTimeout(10);

			// Let's execute the request
			nonceRequest.performAsyncRequest(new WCURLRequest.WCURLRequestCallback() {

				@Override
				public void response(WCURLRequest request,
						WCURLResponse response, byte[] responseBytes,
						Exception exception) {
					if (exception == null && response != null) {
						try {
							// new String uses the platform default charset; null bytes throw here
							// and end in the catch below as (null, null).
							String responseAsString = new String(responseBytes);
							if (StringUtils.isBlank(responseAsString)) {
								callback.onCompletion(null, null);
							} else {
								NonceResult nonceResult = QuarofenGsonNamingStrategy
										.getGson()
										.fromJson(
												responseAsString,
												NonceResult.class);
								callback.onCompletion(nonceResult, null);
							}
						} catch (Exception ex) {
							
							callback.onCompletion(null, null);
							
						}
					} else {
						callback.onCompletion(null, exception);
					}

				}
			});

		}

	}

	public void requestAccessToken(final String apiKey,
			final CompletionHandler<ApiTokenResult> callback) {
		// A nonce step that ends in (null, null) is passed on as (null, null), so the caller sees
		// no exception for a blank or unreadable nonce.
		requestNonce(apiKey, new CompletionHandler<NonceResult>() {

			@Override
			public void onCompletion(NonceResult result,
					Exception exception) {

				if (result != null && exception == null) {
					continueAccessTokenRequest(apiKey, result, callback);
				} else {
					callback.onCompletion(null, exception);
				}

			}

		});

	}

	/**
	 * Outcomes: a token result carrying a non-null ApiToken; (null, null) for a blank body, a
	 * result without a token, or a failed transport whose exception is dropped; (null, ex) for a
	 * parse error or an exception while building or starting the request.
	 */
	private void continueAccessTokenRequest(String apiKey, NonceResult nonce, final CompletionHandler<ApiTokenResult> callback) {

		try {
			
			// Create the POST payload for the request
			String accessTokenRequestMessage = createAccessTokenRequestMessage(apiKey, nonce);

			// Create the request
			WCURLRequest authRequest = new WCURLRequest(_baseUrl + "/application/login/json-claims");
			authRequest.setContentType("application/json");
			authRequest.setHttpMethod(WCURLRequest.HttpMethod.POST);
			authRequest.setBody(accessTokenRequestMessage);
			authRequest.setTimeout(10);

			// Let's execute the request
			authRequest.performAsyncRequest(new WCURLRequest.WCURLRequestCallback() {

				@Override
				public void response(WCURLRequest request, WCURLResponse response, byte[] responseBytes, Exception exception) {

					if (exception == null && response != null) {

						try {

							String responseAsString = new String(responseBytes);
							if (StringUtils.isBlank(responseAsString)) {

								callback.onCompletion(null, null);

							} else {

								ApiTokenResult apiTokenResult = QuarofenGsonNamingStrategy.getGson().fromJson(responseAsString, ApiTokenResult.class);
								// Success is judged only by a present token, not by the success
								// flag.
								if (apiTokenResult != null && apiTokenResult.getResult() != null) {
									callback.onCompletion(apiTokenResult, null);
								} else {
									callback.onCompletion(null, null);
								}

							}

						} catch (Exception ex) {

							callback.onCompletion(null, ex);

						}

					} else {

						callback.onCompletion(null, null);

					}

				}

			});

		} catch (Exception ex) {

			callback.onCompletion(null, ex);

		}

	}

	/**
	 * Returns null if serialization or signing fails; the caught exception is discarded.
	 */
	private String createAccessTokenRequestMessage(String apiKey,
			NonceResult nonce) {

		String requestMessage = null;
		// A HashMap gives no fixed key order, which does not matter because the serialized string
		// itself is signed and then sent unchanged.
		Map<String, String> authRequestParams = new HashMap<String, String>();
		authRequestParams.put("nonce", nonce.getResult());
		authRequestParams.put("apikey", apiKey);

		// If we have a certificate, send to the API in order to create the access token
		// The public key will be passed as 'certificate' to the API
		String apiCertificateContent = getPublicKeyInPemFormat();
		// Without readable public key content the message omits "certificate" and goes on, so only
		// nonce and apikey are signed.
		if (StringUtils.isBlank(apiCertificateContent)) {
			Log.i(getClass().getName(), "Warning: Unable to load public key for API ("	+ _publicKeyFile + ").");
		} else {
			authRequestParams.put("certificate", apiCertificateContent);
		}

		try {
			// Convert authentication object to JSON
			String accessTokenRequestAuth = QuarofenGsonNamingStrategy.getGson().toJson(authRequestParams);
			if (StringUtils.isBlank(accessTokenRequestAuth)) {

				Log.i(getClass().getName(), "Error: Unable to create authentication for API.");

			} else {

				// Sign request
				byte[] signature = signAccessTokenRequestAuth(accessTokenRequestAuth);
				if (signature == null) {

					Log.i(getClass().getName(), "Error: Unable to create signature for API.");

				} else {

					// Final request message
					Map<String, String> message = new HashMap<String, String>();
					// The authentication is stored as a JSON string, not a nested object, so the
					// server receives the exact text the signature covers.
					message.put("authentication", accessTokenRequestAuth);
					// Base64.DEFAULT inserts line breaks into long output.
					message.put("signature", Base64.encodeToString(signature,Base64.DEFAULT));

					// Convert the result to JSON
					requestMessage = QuarofenGsonNamingStrategy.getGson().toJson(message);

				}

			}
		} catch (Exception ex) {

		}

		return requestMessage;

	}
	
	/**
	 * A blank token skips the call. The request is sent without a callback and its errors are
	 * ignored, so the caller learns nothing of the outcome.
	 */
	public void logout(String accessToken){
		
		if (!StringUtils.isBlank(accessToken)){
			
			try {
				
				// Create the request
				WCURLRequest request = new WCURLRequest(_baseUrl + "/application/logout");
				request.setHeader("Authorization", "Bearer " + accessToken);
				request.performAsyncRequest();
				
			} catch (Exception ex){
				
			}
			
		}
		
	}
	
	/**
	 * Returns the raw asset text, or null when reading it throws.
	 */
	private String getPublicKeyInPemFormat(){
		
		String publicKeyContent = null;
		
		try {
			
			publicKeyContent = AssetUtils.getInstance().getAssetContents(_publicKeyFile);
			
		} catch (Exception ex){
			
		}
		
		return publicKeyContent;
		
	}

	/**
	 * Signs request.getBytes() with the private key; a missing key or any signing error yields
	 * null.
	 */
	private byte[] signAccessTokenRequestAuth(String request) {

		byte[] signature = null;
		
		try {
			
			PrivateKey key = getPrivateKey();
			if (key != null){
				
				Signature sig = Signature.getInstance("SHA256WithRSAEncryption");
				sig.initSign(key);
				sig.update(request.getBytes());
				signature = sig.sign();
				
			}
			
		} catch (Exception ex){
			
		}

		return signature;
	}

	/**
	 * Reads the asset again on each call and returns null if the bytes are absent, are not PKCS#8,
	 * or do not hold an RSA key.
	 */
	public PrivateKey getPrivateKey() {

		PrivateKey key = null;

		// Read the contents of the private key file in DER format
		
		try {
			
			byte[] privateKeyDer = AssetUtils.getInstance().getAssetByteArray(_privateKeyFile);

			// Parse the private key using the spec for the "RSA" algorithm (if
			// applicable)
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyDer);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			key = keyFactory.generatePrivate(keySpec);

		} catch (Exception ex){
			
		}
		
		return key;
	}
	

}
