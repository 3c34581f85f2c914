/*
 * Holds one lazily created shared manager that keeps a config delegate, an event delegate and a
 * heading height. Nearly every query reads configuration() from the config delegate on each call,
 * so that delegate must be set before any of them is used. The retrieve*Request methods turn a
 * non-blank configured location into a new WCURLRequest and return null otherwise. The matching
 * has* methods apply the same blank test, and the error-resource methods fall back to built-in
 * file names.
 */
package com.quarofen.stackpile;

import com.quarofen.core.application.KMApplication;
import com.quarofen.core.request.WCURLRequest;
import com.quarofen.stackpile.config.StackPileConfigDelegate;
import com.quarofen.stackpile.config.StackPileEventDelegate;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StackPileManager {

	private static final String DEFAULT_STARTUP_ERROR_RESOURCE = "error.html";
	private static final String DEFAULT_LOAD_ERROR_RESOURCE = "failure.html";
	
	private static StackPileManager _instance;
	
	private StackPileConfigDelegate _stackPileConfigDelegate;
	private StackPileEventDelegate _stackPileEventDelegate;
	
	private int _headingHeight;
	
	/**
	 * The instance is created on the first call. destroy() does not clear it, so later calls
	 * return the same object with its delegates set to null.
	 */
	public static StackPileManager getDefaultManager() {
		if (_instance == null) {
			_instance = new StackPileManager();
		}
		
		return _instance;
	}
	
	/**
	 * Static shortcuts that go through the shared instance, so they return null until the matching
	 * setter has been called on it.
	 */
	public static StackPileConfigDelegate getConfigDelegate() {
		return getDefaultManager().getStackPileConfigDelegate();
	}
	
	public static StackPileEventDelegate getEventDelegate() {
		return getDefaultManager().getStackPileEventDelegate();
	}
	
	public StackPileConfigDelegate getStackPileConfigDelegate() {
		return this._stackPileConfigDelegate;
	}
	
	public void setStackPileConfigDelegate(StackPileConfigDelegate stackPileConfigDelegate) {
		this._stackPileConfigDelegate = stackPileConfigDelegate;
	}
	
	public StackPileEventDelegate getStackPileEventDelegate() {
		return this._stackPileEventDelegate;
	}
	
	public void setStackPileEventDelegate(StackPileEventDelegate stackPileEventDelegate) {
		this._stackPileEventDelegate = stackPileEventDelegate;
	}
	
	/**
	 * Configuration is fetched again on every call, so a replaced configuration takes effect at
	 * once.
	 */
	public boolean isHostAllowed(String host) {
		return this._stackPileConfigDelegate.configuration().isHostAllowed(host);
	}
	
	public List<String> getAllowedHosts() {
		return this._stackPileConfigDelegate.configuration().getAllowedHosts();
	}
	
	/**
	 * Null, empty or whitespace-only locations yield null, so callers must check for null or call
	 * hasHeader first. Each call builds a new request object.
	 */
	public WCURLRequest retrieveHeadingRequest() {
		String headingLocation = this._stackPileConfigDelegate.configuration().getHeadingLocation();
		return StringUtils.isNotBlank(headingLocation) ?
				new WCURLRequest(KMApplication.getCurrent().getHttpClientManager(), headingLocation) : null;
	}
	
	public WCURLRequest retrieveFooterRequest() {
		String footerLocation = this._stackPileConfigDelegate.configuration().getFooterLocation();
		return StringUtils.isNotBlank(footerLocation) ?
				new WCURLRequest(KMApplication.getCurrent().getHttpClientManager(), footerLocation) : null;
	}
	
	public WCURLRequest retrieveLeftMenuRequest() {
		String leftMenuLocation = this._stackPileConfigDelegate.configuration().getLeftMenuLocation();
		return StringUtils.isNotBlank(leftMenuLocation) ?
				new WCURLRequest(KMApplication.getCurrent().getHttpClientManager(), leftMenuLocation) : null;
	}
	
	public WCURLRequest retrieveRightMenuRequest() {
		String rightMenuLocation = this._stackPileConfigDelegate.configuration().getRightMenuLocation();
		return StringUtils.isNotBlank(rightMenuLocation) ?
				new WCURLRequest(KMApplication.getCurrent().getHttpClientManager(), rightMenuLocation) : null;
	}
	
	public WCURLRequest retrieveTopMenuRequest() {
		String topMenuLocation = this._stackPileConfigDelegate.configuration().getTopMenuLocation();
		return StringUtils.isNotBlank(topMenuLocation) ?
				new WCURLRequest(KMApplication.getCurrent().getHttpClientManager(), topMenuLocation) : null;
	}

	/**
	 * Uses the same isNotBlank test as retrieveHeadingRequest, so with unchanged configuration
	 * this is true exactly when that method returns a request.
	 */
	public boolean hasHeader() {
		return StringUtils.isNotBlank(this._stackPileConfigDelegate.configuration().getHeadingLocation());
	}
	
	public boolean hasFooter() {
		return StringUtils.isNotBlank(this._stackPileConfigDelegate.configuration().getFooterLocation());
	}
	
	public boolean hasLeftMenu() {
		return StringUtils.isNotBlank(this._stackPileConfigDelegate.configuration().getLeftMenuLocation());
	}
	
	public boolean hasRightMenu() {
		return StringUtils.isNotBlank(this._stackPileConfigDelegate.configuration().getRightMenuLocation());
	}
	
	public boolean hasTopMenu() {
		return StringUtils.isNotBlank(this._stackPileConfigDelegate.configuration().getTopMenuLocation());
	}
	
	public WCURLRequest retrieveLandingRequest() {
		String landingLocation = this._stackPileConfigDelegate.configuration().getLandingLocation();
		return StringUtils.isNotBlank(landingLocation) ?
				new WCURLRequest(KMApplication.getCurrent().getHttpClientManager(), landingLocation) : null;
	}
	
	/**
	 * Unlike the error resources, no default is applied here, so a blank or null value is returned
	 * as is.
	 */
	public String setupResource() {
		return this._stackPileConfigDelegate.configuration().getSetupResource();
	}
	
	public String startupErrorResource() {
		String startupErrorResource = this._stackPileConfigDelegate.configuration().getStartupErrorResource();
		
		// For example, a configured value of "  " is blank, so "error.html" is returned.
		if (StringUtils.isBlank(startupErrorResource)) {
			startupErrorResource = DEFAULT_STARTUP_ERROR_RESOURCE;
		}
		
		return startupErrorResource;
	}
	
	public String loadErrorResource() {
		String loadErrorResource = this._stackPileConfigDelegate.configuration().getLoadErrorResource();
		
		if (StringUtils.isBlank(loadErrorResource)) {
			loadErrorResource = DEFAULT_LOAD_ERROR_RESOURCE;
		}
		
		return loadErrorResource;
	}

	public int getSetupDisplayTime() {
		return this._stackPileConfigDelegate.configuration().getSetupDisplayTime();
	}
	
	/**
	 * This value is stored on the manager and is not read from configuration. It is 0 until
	 * setHeadingHeight is called.
	 */
	public int getHeadingHeight() {
		return this._headingHeight;
	}
	
	public void setHeadingHeight(int headingHeight) {
		this._headingHeight = headingHeight;
	}
	
	/**
	 * Only the two delegates are cleared, while _instance and _headingHeight remain. Any
	 * configuration-based method called after this throws NullPointerException until a config
	 * delegate is set again.
	 */
	public void destroy() {
		this._stackPileConfigDelegate = null;
		this._stackPileEventDelegate = null;
	}
}
