/*
 * Asks a remote endpoint whether a newer build exists, sending the installed version code, device
 * model, OS release and a Wi-Fi hardware address as request parameters. The reply is hex text,
 * decrypted with the constructor's key, that must read "true!<download url>" before a dialog on
 * the UI thread offers the download. The download carries the same parameters, is saved in the
 * cache directory and goes to the package installer only if its first signature and its package
 * name equal the running app's. checkForUpdates must run first because it fills the version and
 * address fields that downloadApk reuses.
 */
package com.quarofen.core.activity.update;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.quarofen.core.R;
import com.quarofen.core.application.KMApplication;
import com.quarofen.core.request.WCURLRequest;
import com.quarofen.core.request.WCURLResponse;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.core.touch.utils.DeviceUtils;
import com.quarofen.core.touch.utils.LocalizedString;

import java.io.File;
import java.net.HttpURLConnection;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class SecureUpdateHelper {

	private static final String PARAMETER_KEY_VERSION = "v";
	private static final String PARAMETER_KEY_DEVICE = "device";
	private static final String PARAMETER_KEY_OSVERSION = "osversion";
	private static final String PARAMETER_ID_KEY = "id";
	
	private String _updateUrl;
	/**
	 * Its platform-default bytes are the AES key, so their length must be 16, 24 or 32; any other
	 * length makes decrypt return null and no update is offered.
	 */
	private String _key;
	/**
	 * Null until the user taps download; dismissed on the UI thread once the download callback
	 * arrives.
	 */
	private ProgressDialog _progressDialog;

	/**
	 * Set only by checkForUpdates; downloadApk reads these, so they stay null if it never ran.
	 */
	private String _version;
	private String _wifiMacAddress;

	/**
	 * Replaceable through the setter; checkForUpdates adds its parameters to whichever request is
	 * current.
	 */
	private WCURLRequest _updateRequest;
	
	public SecureUpdateHelper(String updateUrl, String key) {
		_updateUrl = updateUrl;
		_key = key;

		// Built once, so repeated checks reuse this request and overwrite the same four
		// parameters.
		_updateRequest = new WCURLRequest(KMApplication.getCurrent().getHttpClientManager(), _updateUrl);
	}
	
	public WCURLRequest getUpdateRequest() {
		return _updateRequest;
	}
	
	public void setUpdateRequest(WCURLRequest updateRequest) {
		_updateRequest = updateRequest;
	}

	public void checkForUpdates() {
		PackageInfo pInfo;
		try {
			// Looks up the main activity's own package; any exception in this block ends the check
			// with only a printed stack trace.
			pInfo = ContextUtils.getInstance().getMainActivityContext().getPackageManager().getPackageInfo(ContextUtils.getInstance().getMainActivityContext().getPackageName(), 0);
			_version = String.valueOf(pInfo.versionCode);
			// A null address becomes the empty string, so the id parameter is always set.
			_wifiMacAddress = StringUtils.defaultString(DeviceUtils.getWifiMacAddress());
			
			_updateRequest.setParameter(PARAMETER_KEY_VERSION, _version);
			_updateRequest.setParameter(PARAMETER_KEY_DEVICE, Build.MODEL);
			_updateRequest.setParameter(PARAMETER_KEY_OSVERSION, android.os.Build.VERSION.RELEASE);
			_updateRequest.setParameter(PARAMETER_ID_KEY, _wifiMacAddress);
			
			// The callback does no UI work itself; processUpdateResponse posts its dialog to the
			// UI thread.
			_updateRequest.performAsyncRequest(new WCURLRequest.WCURLRequestCallback() {
				@Override
				public void response(WCURLRequest request, WCURLResponse response, byte[] responseData, Exception exception) {
					processUpdateResponse(request, response, responseData, exception);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void processUpdateResponse(WCURLRequest request, WCURLResponse response, byte[] responseData, Exception exception) {

		if(responseData != null){
			// Decoded with the platform default charset.
			String encryptedStringResponse = new String(responseData);
	
			if(!StringUtils.isEmpty(encryptedStringResponse)){
				// Trimmed first because hexToBytes parses every character pair, and a stray space
				// or newline would throw inside decrypt, which then returns null.
				String stringResponse = decrypt(_key, StringUtils.trim(encryptedStringResponse));
				
				if(!StringUtils.isEmpty(stringResponse)){
					// NoPadding keeps every decrypted byte, so filler in the last 16-byte block
					// survives unless trim removes it as whitespace or a control character;
					// "true!<url>" splits into the flag and the address, while "false" yields one
					// element and no dialog.
					String[] splittedResponse = StringUtils.trim(stringResponse).split("!");
					String newVersionAvailable = splittedResponse[0];
					// The flag is matched case-insensitively, and a reply without an address part
					// is ignored.
					if(newVersionAvailable.equalsIgnoreCase("true") && splittedResponse.length > 1){
												
						final Uri uri = Uri.parse(splittedResponse[1]);
						
						ContextUtils.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder alertbox = new AlertDialog.Builder(ContextUtils.getInstance().getCurrentActivityContext());
								alertbox.setTitle(LocalizedString.get(R.string.update_available));
								alertbox.setMessage(LocalizedString.get(R.string.there_is_an_update_available));
								alertbox.setPositiveButton(LocalizedString.get(R.string.download), new AlertDialog.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										// The progress dialog belongs to the main activity while
										// the prompt uses the current one; the download starts
										// only from this click.
										_progressDialog = ProgressDialog.show(ContextUtils.getInstance().getMainActivity(), LocalizedString.get(R.string.download_apk_title),	LocalizedString.get(R.string.download_apk_subtitle));
										downloadApk(uri);
									}
								});							
								alertbox.show();
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Sends a new request to the address from the decrypted reply with the same four parameters as
	 * the check.
	 */
	private void downloadApk(Uri uri) {

		WCURLRequest request = new WCURLRequest(KMApplication.getCurrent().getHttpClientManager(), uri.toString());
		
		request.setParameter(PARAMETER_KEY_VERSION, _version);
		request.setParameter(PARAMETER_KEY_DEVICE, Build.MODEL);
		request.setParameter(PARAMETER_KEY_OSVERSION, android.os.Build.VERSION.RELEASE);
		request.setParameter(PARAMETER_ID_KEY, _wifiMacAddress);
				
		request.performAsyncRequest(new WCURLRequest.WCURLRequestCallback() {
			@Override
			public void response(final WCURLRequest request, final WCURLResponse response, final byte[] responseData, final Exception exception) {
				ContextUtils.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Dismissed before processing so the failure dialog or installer is not
						// left behind the spinner.
						if(_progressDialog != null){
							_progressDialog.dismiss();
						}
						
						processApkResponse(request, response, responseData, exception);
					}
				});
			}
		});
	}
	
	@SuppressLint("NewApi")
	private void processApkResponse(WCURLRequest request, WCURLResponse response, byte[] responseData, Exception exception) {
		try{
			// A transport exception or a missing response goes straight to the failure dialog.
			if(exception == null && response != null){
				if(response.getStatusCode() == HttpURLConnection.HTTP_OK){
		
					// The name is constant, so every download overwrites the same cache file.
					String attachment = getAttachmentName(response);
					
					// Kept in the app's own cache, where no other app can replace it between the
					// check below and the install.
					File cacheFile = new File(ContextUtils.getInstance().getApplicationContext().getCacheDir(), attachment);
					if(cacheFile.exists()){
						cacheFile.delete();
					}
					
					FileUtils.writeByteArrayToFile(cacheFile, responseData);
					// The installer opens the file:// URI itself, so it must be able to read it.
					cacheFile.setReadable(true, false);
										
					Log.i(this.getClass().getName(), "New APK available! Checking integrity.");
					
					// Parses the saved file; this returns null when the bytes are not a readable
					// package, which the next check handles.
					PackageInfo apkPackageInfo = ContextUtils.getInstance().getApplicationContext().getPackageManager().getPackageArchiveInfo(cacheFile.getAbsolutePath() , PackageManager.GET_SIGNATURES);
					PackageInfo currentPackageInfo = ContextUtils.getInstance().getApplicationContext().getPackageManager().getPackageInfo(ContextUtils.getInstance().getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
					
					// A missing archive result or an absent or empty signature array on either
					// side aborts.
					if (apkPackageInfo == null || apkPackageInfo.signatures == null || currentPackageInfo.signatures == null
							|| apkPackageInfo.signatures.length == 0 || currentPackageInfo.signatures.length == 0) {
						Log.i(this.getClass().getName(), "APK signature could not be read. Aborting");
						displayFailedDownload();
						return;
					} else {
			        	// Only the first signer of each package is compared, as hex text.
			        	String apkSignature = apkPackageInfo.signatures[0].toCharsString();
			        	String currentSignature = currentPackageInfo.signatures[0].toCharsString ();
				
			            if (!StringUtils.equals(apkSignature, currentSignature)) {
			            	Log.i(this.getClass().getName(), "Insecure APK. Signature doesn't match. This should never happen!");
			            	displayFailedDownload();
			            	return;
			            }
					}
					
			        // Even with matching signatures, a different package name is refused.
			        if (!StringUtils.equals(apkPackageInfo.packageName, currentPackageInfo.packageName)) {
			        	Log.i(this.getClass().getName(), "Trying to install insecure APK. Aborting");
			        	displayFailedDownload();
			    	} else {
			    		// Viewing the file with the archive MIME type opens the system installer,
			    		// where the user still confirms.
			    		Intent installApkIntent = new Intent(Intent.ACTION_VIEW);	
						installApkIntent.setDataAndType(Uri.fromFile(cacheFile), "application/vnd.android.package-archive");
						ContextUtils.getInstance().getMainActivityContext().startActivity(installApkIntent);
			    	}
				} else {
					displayFailedDownload();
				}
			} else {
				displayFailedDownload();
			}
		} catch(Exception e){
			// Any exception, such as a write failure or a missing own package, ends in the failure
			// dialog.
			displayFailedDownload();
		}
	}
	
	private String getAttachmentName(WCURLResponse response) {
		// The response is ignored; the name is fixed.
		return "default.apk";
	}
	
	/**
	 * Must run on the UI thread; every caller here is processApkResponse inside the posted
	 * runnable. The button only closes the dialog.
	 */
	private void displayFailedDownload() {
		Log.e(this.getClass().getName(), "Failed downloading APK");

		AlertDialog.Builder alertbox = new AlertDialog.Builder(ContextUtils.getInstance().getCurrentActivityContext());
		alertbox.setTitle(LocalizedString.get(R.string.failed_download_title));
		alertbox.setMessage(LocalizedString.get(R.string.failed_download_message));
		alertbox.setPositiveButton(LocalizedString.get(R.string.failed_download_button), new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});							
		alertbox.show();
	}
		
	/**
	 * Hex text becomes bytes, which are decrypted as AES/ECB with no padding; null or empty input,
	 * bad hex, a wrong key length or a byte count not a multiple of 16 all yield null. For
	 * example, 32 hex characters give one 16-byte block and 16 characters of text.
	 */
	public static String decrypt(String sKey, String sEncrypted){

		String sRet = null;
		
		try {
			if(sEncrypted != null && sEncrypted.length() != 0){
				Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
				SecretKeySpec skeyspec = new SecretKeySpec(sKey.getBytes(),"AES");
				cipher.init(Cipher.DECRYPT_MODE, skeyspec);
			
				byte[] decrypted = cipher.doFinal(hexToBytes(sEncrypted));     
				sRet = new String(decrypted);
			}
		} catch (Exception e) {
			e.printStackTrace();
			sRet = null;
		}
		 
		return sRet;
	} 
	
	/**
	 * Each character pair is parsed base 16 and cast to a byte, so "0aFF" gives {10, -1}; an odd
	 * trailing character is dropped, input shorter than 2 gives null and a non-hex pair throws
	 * NumberFormatException.
	 */
	public static byte[] hexToBytes(String str) {

		byte[] bytes = null;
		
        if (str != null && str.length() >= 2) {
            int len = str.length() / 2;
            
            bytes = new byte[len];
            
            for (int i = 0; i < len; i++) {
                bytes[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
            }
        }
        
        return bytes;
    }
	
}
