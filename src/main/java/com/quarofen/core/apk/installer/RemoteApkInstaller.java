/*
 * Downloads a package from a given address and opens the system installer on it, then tells a
 * CompletionHandler whether the installer was launched. The public overloads all feed one private
 * method and differ only in whether a progress notification is shown, and with which title, text
 * and icon. The response is handled on the UI thread, where a 200 status saves the bytes to a
 * cache file named after the URI's last path segment, makes it readable and starts the install
 * activity. A different status, a transport exception or an exception while saving reports false.
 */
package com.quarofen.core.apk.installer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;

import com.quarofen.core.CompletionHandler;
import com.quarofen.core.request.WCURLRequest;
import com.quarofen.core.request.WCURLResponse;
import com.quarofen.core.touch.utils.ContextUtils;

import java.io.File;
import java.net.HttpURLConnection;

import org.apache.commons.io.FileUtils;

public class RemoteApkInstaller {
	
	public static void startApkInstallation(final String apkUriString, final CompletionHandler<Boolean> onApkInstallationStarted){
		// No notification, so the empty title and text and the zero logo are unused.
		startApkInstallation(apkUriString, false, "", "", 0, onApkInstallationStarted);
	}
	
	public static void startApkInstallation(final String apkUriString, final String notificationTitle, final CompletionHandler<Boolean> onApkInstallationStarted){
		startApkInstallation(apkUriString, true, notificationTitle, "", 0, onApkInstallationStarted);	
	}
	
	public static void startApkInstallation(final String apkUriString, final String notificationTitle, final int notificationLogo, final CompletionHandler<Boolean> onApkInstallationStarted){
		startApkInstallation(apkUriString, true, notificationTitle, "", notificationLogo, onApkInstallationStarted);		
	}
	
	public static void startApkInstallation(final String apkUriString, final String notificationTitle, final String notificationText, final CompletionHandler<Boolean> onApkInstallationStarted){
		startApkInstallation(apkUriString, true, notificationTitle, notificationText, 0, onApkInstallationStarted);
	}
	
	public static void startApkInstallation(final String apkUriString, final String notificationTitle, final String notificationText, final int notificationLogo, final CompletionHandler<Boolean> onApkInstallationStarted){
		startApkInstallation(apkUriString, true, notificationTitle, notificationText, notificationLogo, onApkInstallationStarted);		
	}
	
	private static void startApkInstallation(final String apkUriString, final boolean notificationEnabled, final String notificationTitle, final String notificationText, final int notificationLogo, final CompletionHandler<Boolean> onApkInstallationStarted)
	{
		WCURLRequest request = new WCURLRequest(apkUriString);
	
		if(notificationEnabled){
			// Zero means no icon was given, so the overload without one is used.
			if(notificationLogo != 0){
				request.enableProgressNotification(notificationTitle, notificationText, notificationLogo);
			} else{
				request.enableProgressNotification(notificationTitle, notificationText);
			}
		}
		
		request.performAsyncRequest(new WCURLRequest.WCURLRequestCallback() {
			@Override
			public void response(final WCURLRequest request, final WCURLResponse response, final byte[] responseData, final Exception exception) {
				ContextUtils.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						processApkResponse(request, response, responseData, exception, onApkInstallationStarted);
					}
				});		
			}
		});
	}

	@SuppressLint("NewApi")
	private static void processApkResponse(WCURLRequest request, WCURLResponse response, byte[] responseData, Exception exception, CompletionHandler<Boolean> onApkInstallationStarted) {
		try{
			if(exception == null && response != null){
				if(response.getStatusCode() == HttpURLConnection.HTTP_OK){
					
					// The last path segment names the file, so "/builds/app.apk" becomes app.apk
					// in the cache; a URI without a path gives a null name, the File constructor
					// throws and false is reported.
					File apkFile = getApkCacheFile(request.getUri());
					if(apkFile.exists()){
						apkFile.delete();
					}
					
					FileUtils.writeByteArrayToFile(apkFile, responseData);
					// The installer opens the file:// URI itself, so it must be able to read it.
					apkFile.setReadable(true, false);
					
					Intent installApkIntent = new Intent(Intent.ACTION_VIEW);	
					installApkIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
					ContextUtils.getInstance().getMainActivityContext().startActivity(installApkIntent);
					
					// True means only that the installer activity was started, not that
					// installation finished; the exception is always null here.
					onApkInstallationStarted.onCompletion(true, exception);
				} else {
					// A non-200 status reports false without an exception.
					onApkInstallationStarted.onCompletion(false, null);
				}
			} else {
				onApkInstallationStarted.onCompletion(false, exception);
			}
		} catch(Exception e){
			e.printStackTrace();
			// The handler receives the caught exception, such as a failed write or no activity
			// able to open the file.
			onApkInstallationStarted.onCompletion(false, e);
		}
	}
	
	// The app's own cache, where no other app can replace the package before the installer opens it
	private static File getApkCacheFile(Uri apkUri) {
		return  new File(ContextUtils.getInstance().getApplicationContext().getCacheDir(), apkUri.getLastPathSegment());
	}
}
