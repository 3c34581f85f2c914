package com.quarofen.webcore.modules;

import com.quarofen.core.touch.utils.AssetUtils;
import com.quarofen.core.touch.utils.Base64;
import com.quarofen.core.touch.utils.DeviceUtils;
import com.quarofen.web.bridge.WebCoreModule;
import com.quarofen.web.webview.WCWebView;

import org.apache.commons.lang3.StringUtils;

/**
 * Class to read the raw file system
 */
public class FileSystemModule implements WebCoreModule {

	/**
	 * Return the file content as base64 encoded bytes
	 * 
	 * @param path
	 *            The file path
	 * @param callback
	 *            The javascript callback function to call
	 * @param webView
	 *            The WCWebView instance that started this calls
	 */
	public void getAppFileContent(String path, String callback,
                                  WCWebView webView) {

		try {
			// Paths are relative to the app's HTML asset folder.
			String assetUrl = "HTML/" + path;

			if (DeviceUtils.isTabletDevice()) {
				if (!StringUtils.contains(assetUrl, "~tablet.html")
						&& !StringUtils.contains(assetUrl, "~ipad.html")) {
					// Check for tablet template
					int fileExtensionIndex = assetUrl.indexOf(".");
					String fileExtension = assetUrl.substring(fileExtensionIndex);

					// replace changes every occurrence of the extension string, not only the last
					// one.
					String tabletUrl = StringUtils.replace(assetUrl,
							fileExtension, "~tablet" + fileExtension);
					String ipadUrl = StringUtils.replace(assetUrl,
							fileExtension, "~ipad" + fileExtension);

					// A "~tablet" file wins over "~ipad". With neither present, the plain file is
					// used.
					if (AssetUtils.getInstance().exists(tabletUrl)) {
						assetUrl = tabletUrl;
					} else if (AssetUtils.getInstance().exists(ipadUrl)) {
						// Android and iPad are oke
						assetUrl = ipadUrl;
					}
				}
			}

			String base64template = Base64.encodeToString(AssetUtils
					.getInstance().getAssetByteArray(assetUrl), android.util.Base64.NO_WRAP);

			webView.call(callback, base64template);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a missing asset, sends an empty string instead of base64
			// data.
			webView.call(callback, "");
		}
	}


	
	@Override
	public boolean allowMultipleInstances() {
		return true;
	}

}
