/*
 * Downloads a file from a URL into a folder named after the application under external storage,
 * and can open it in a viewing app afterwards. Both public entry points first reject names that
 * resolve outside that folder, then store the name, location and open flag in fields that the
 * later download callback and dialog buttons read. If the file is already present, a yes/no dialog
 * chooses between downloading again and, when opening was asked for, opening the existing copy;
 * otherwise the download starts at once. Opening looks up the MIME type from the file extension
 * and, if no app can handle it, offers a Play Store search.
 */
package com.quarofen.webcore.modules;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.quarofen.core.request.WCURLRequest;
import com.quarofen.core.request.WCURLResponse;
import com.quarofen.core.touch.utils.AppUtils;
import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.web.bridge.WebCoreModule;
import com.quarofen.web.webview.WCWebView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

public class DownloadModule implements WebCoreModule {

	/**
	 * Shown for the duration of one download and cleared in the callback's finally block, so it is
	 * dismissed whether or not writing the file succeeded.
	 */
	private ProgressDialog _downloadProgressDialog;

	// data
	private String _fileName;
	/**
	 * The URL handed to WCURLRequest. These fields are overwritten by every call, so a second call
	 * before the first response arrives changes the name the first download is written under.
	 */
	private String _fileLocation;

	// states
	private boolean _shouldOpen;

	public void downloadFile(String fileLocation, String fileName,
			WCWebView webView) {

		// A null name, or one such as "../x" that escapes the storage folder, makes the call
		// return here without any download or callback to the page.
		if (!isInsideStorageDirectory(fileName)) {
			return;
		}

		_shouldOpen = false;
		_fileName = fileName;

		_fileLocation = fileLocation;

		// fileExists also creates the storage folder if it is missing.
		if (fileExists()) {
			showFileExistsDialog();
		} else {
			executeDownload();
		}
	}

	public void downloadAndViewFile(String fileLocation, String fileName,
			WCWebView webView) {
		if (!isInsideStorageDirectory(fileName)) {
			return;
		}

		// Same flow as downloadFile, except the file is opened once saved, or the existing copy is
		// opened when the user declines a new download.
		_shouldOpen = true;
		_fileName = fileName;

		_fileLocation = fileLocation;

		if (fileExists()) {
			showFileExistsDialog();
		} else {
			executeDownload();
		}
	}

	/**
	 * Shows a progress dialog that cannot be cancelled, then fetches the URL asynchronously and
	 * writes the bytes in the response callback.
	 */
	private void executeDownload() {
		_downloadProgressDialog = ProgressDialog.show(ContextUtils.getInstance()
				.getCurrentActivityContext(), "",
				"Bestand aan het downloaden..");
		_downloadProgressDialog.setCanceledOnTouchOutside(false);
		_downloadProgressDialog.setCancelable(false);

		WCURLRequest downloadRequest = new WCURLRequest(_fileLocation);
		downloadRequest
				.performAsyncRequest(new WCURLRequest.WCURLRequestCallback() {
					@Override
					public void response(
							WCURLRequest request, WCURLResponse response,
							byte[] responseBytes, Exception exception) {
						// mkdir creates only the last level of this path, so the external storage
						// root must already exist.
						File storageDirectory = new File(Environment
								.getExternalStorageDirectory().getAbsolutePath()
								+ "/"
								+ AppUtils.getApplicationName() + "/");

						if (!storageDirectory.exists()) {
							storageDirectory.mkdir();
						}

						File f = new File(storageDirectory, _fileName);
						// A failed download (no bytes) keeps the old copy.
						if (f.exists() && responseBytes != null) {
							f.delete();
						}

						RandomAccessFile randomAccessCacheFile = null;
						try {
							// Null bytes skip the write, but the dialog is still closed and, with
							// _shouldOpen set, any earlier copy of the file is opened.
							if (responseBytes != null) {
								randomAccessCacheFile = new RandomAccessFile(f,
										"rw");

								randomAccessCacheFile.write(responseBytes);
								randomAccessCacheFile.close();
							}
						} catch (IOException ex) {
							ex.printStackTrace();
						} finally {
							if (_downloadProgressDialog != null) {
								_downloadProgressDialog.dismiss();
								_downloadProgressDialog = null;
							}

							if (_shouldOpen) {
								openFile();

							}
						}

					}
				});
	}

	/**
	 * Builds a view intent with a file URI and first asks the package manager for a matching
	 * activity, so a missing viewer leads to the store dialog rather than a failed start.
	 */
	private void openFile() {
		File storageDirectory = new File(Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ "/"
				+ AppUtils.getApplicationName() + "/");

		if (!storageDirectory.exists()) {
			storageDirectory.mkdir();
		}

		File f = new File(storageDirectory, _fileName);
		if (f.exists()) {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

			// getMimeType returns null for an unknown extension, and the intent then carries no
			// type.
			intent.setDataAndType(Uri.fromFile(f), getMimeType(f.getName()));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			try {
				List<ResolveInfo> list = ContextUtils.getInstance()
						.getApplicationContext().getPackageManager()
						.queryIntentActivities(intent, 0);

				if (list.size() > 0) {
					ContextUtils.getInstance().getMainActivity()
							.startActivity(intent);
				} else {
					displaySearchStoreDialog(getMimeType(f.getName()));
				}

			} catch (ActivityNotFoundException e) {
			}
		}
	}

	/**
	 * "Ja" starts a new download; "Nee" keeps the existing file and opens it only when opening was
	 * requested.
	 */
	private void showFileExistsDialog() {
		AlertDialog dialogBuilder = new AlertDialog.Builder(ContextUtils.getInstance()
				.getCurrentActivityContext()).create();
		dialogBuilder.setTitle("Download");
		dialogBuilder
				.setMessage("Dit bestand bestaat al. Wilt u het bestand opnieuw downloaden ?");
		dialogBuilder.setButton(DialogInterface.BUTTON_NEUTRAL, "Ja",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						executeDownload();
					}
				});

		dialogBuilder.setButton(DialogInterface.BUTTON_NEGATIVE, "Nee",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						if (_shouldOpen) {
							openFile();
						}
					}
				});

		dialogBuilder.show();
	}

	private boolean fileExists() {
		File storageDirectory = new File(Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ "/"
				+ AppUtils.getApplicationName() + "/");

		if (!storageDirectory.exists()) {
			storageDirectory.mkdir();
		}

		File f = new File(storageDirectory, _fileName);
		return f.exists();
	}

	/**
	 * Example with folder "/storage/App": "a.pdf" becomes "/storage/App/a.pdf" and passes, while
	 * "../b.pdf" becomes "/storage/b.pdf" and fails. The trailing separator keeps a sibling such
	 * as "/storage/AppX" from matching, and an empty name, which resolves to the folder itself,
	 * fails too.
	 */
	private boolean isInsideStorageDirectory(String fileName) {
		if (fileName == null) {
			return false;
		}
		File storageDirectory = new File(Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ "/"
				+ AppUtils.getApplicationName() + "/");
		try {
			String basePath = storageDirectory.getCanonicalPath() + File.separator;
			String filePath = new File(storageDirectory, fileName).getCanonicalPath();
			return filePath.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The name is URL-encoded before getFileExtensionFromUrl, which parses URL text; "report.pdf"
	 * yields "pdf". Returns null when no extension or type is found.
	 */
	private String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(url)
				.toString());
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}

	private void displaySearchStoreDialog(final String mimeType) {

		// Posted to the UI thread so the dialog is built there whichever thread openFile runs on.
		ContextUtils.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				AlertDialog dialogBuilder = new AlertDialog.Builder(ContextUtils.getInstance().getCurrentActivityContext())
						.create();
				dialogBuilder.setTitle("Openen");
				dialogBuilder
						.setMessage("Er is geen applicatie gevonden om dit bestand te openen. Wilt u naar een geschikte applicatie zoeken in de Play Store ?");
				dialogBuilder.setButton(DialogInterface.BUTTON_NEUTRAL, "Ja",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								try {
                                    // Searches the store for the MIME type; if no app handles
                                    // market links, the exception is swallowed and nothing
                                    // happens.
                                    ContextUtils
                                            .getInstance()
                                            .getMainActivity()
                                            .startActivity(
                                                    new Intent(
                                                            android.content.Intent.ACTION_VIEW,
                                                            Uri.parse("market://search?q="
                                                                    + mimeType)));
								} catch (ActivityNotFoundException e) {
								}
							}
						});
				dialogBuilder.setButton(DialogInterface.BUTTON_NEGATIVE, "Nee",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {

							}
						});
				dialogBuilder.show();
			}
		});
	}

	@Override
	public boolean allowMultipleInstances() {
		// Reports false, unlike the other modules here, which return true.
		return false;
	}
}
