/*
 * Web view controller for one panel, built by passing false to the base constructor, and holding a
 * settable root location string.
 */
package com.quarofen.stackpile.tab.panel;

import com.quarofen.web.webview.WCWebViewController;

public class PanelWebViewController extends WCWebViewController {

	private String			   _rootLocation;

	public PanelWebViewController() {
		super(false);
	}

	public String getRootLocation() {
		return _rootLocation;
	}

	public void setRootLocation(String rootLocation) {
		_rootLocation = rootLocation;
	}
}
