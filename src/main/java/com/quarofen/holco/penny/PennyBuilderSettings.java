package com.quarofen.holco.penny;

/**
 * Penny registers the site, app, app CMS and API URLs together with these credentials. A system
 * property of the same name in lower case with dots (e.g. penny.api.url) replaces a URL.
 */
public class PennyBuilderSettings {
	public static final String PENNY_SITE_URL = System.getProperty("penny.site.url", "https://www.retailer.example/");
	public static final String PENNY_APP_URL = System.getProperty("penny.app.url", "https://app.retailer.example/");
	public static final String PENNY_APPCMS_URL = System.getProperty("penny.appcms.url", "https://appcms.retailer.example/");
	public static final String PENNY_API_URL = System.getProperty("penny.api.url", "https://service-app.retailer.example/services/");
	public static final boolean PENNY_ENABLE_CACHE = true;
	public static final long PENNY_CACHE_TTL = 30L;
	public static final String PENNY_USERNAME = "USERNAME_PLACEHOLDER";
	public static final String PENNY_PASSWORD = "PASSWORD_PLACEHOLDER";
	public static final String GCM_PROJECT_IDENTIFIER = "GCM_PROJECT_ID_PLACEHOLDER";
	/**
	 * Preference key for the notification choice; its presence alone means the user already
	 * answered.
	 */
	public static final String RECEIVE_NOTIFICATION_SETTINGS = "penny.setting.receive-notifications";
}
