/*
 * Configures the application at startup. onCreate hands the PennyBuildManager its settings: Dutch
 * UI strings, the app, app CMS and API base URLs, the cache switch and TTL, and the GCM project id
 * from PennyBuilderSettings. It then registers one basic-auth entry per base URL with
 * WCBasicAuthentication. The gateway, metrics and push service locations all resolve to the API
 * URL, and no device-reporting settings are supplied.
 */
package com.quarofen.holco.penny;

import static com.quarofen.holco.penny.PennyBuilderSettings.GCM_PROJECT_IDENTIFIER;
import static com.quarofen.holco.penny.PennyBuilderSettings.PENNY_API_URL;
import static com.quarofen.holco.penny.PennyBuilderSettings.PENNY_APPCMS_URL;
import static com.quarofen.holco.penny.PennyBuilderSettings.PENNY_APP_URL;
import static com.quarofen.holco.penny.PennyBuilderSettings.PENNY_CACHE_TTL;
import static com.quarofen.holco.penny.PennyBuilderSettings.PENNY_ENABLE_CACHE;
import static com.quarofen.holco.penny.PennyBuilderSettings.PENNY_PASSWORD;
import static com.quarofen.holco.penny.PennyBuilderSettings.PENNY_SITE_URL;
import static com.quarofen.holco.penny.PennyBuilderSettings.PENNY_USERNAME;

import com.quarofen.core.request.WCBasicAuthentication;
import com.quarofen.holco.penny.build.PennyBuildManager;
import com.quarofen.services.application.KMServiceApplication;
import com.quarofen.services.drs.DeviceReportingServiceClientSettings;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Penny extends KMServiceApplication {

	public Penny() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Keys are English identifiers looked up later through getLocalizedString;
		// PennyBaseActivity reads notifications, do_you_want_to_receive_notifications, yes and no
		// for its opt-in dialog.
		Map<String, String> localization = new HashMap<>();
		localization.put("error", "Fout");
		localization.put("the_page_could_not_be_loaded_the_teaser_will_be_closed", "De pagina kon niet worden geladen. De ankeiler wordt nu gesloten.");
		localization.put("drag_to_refresh", "Sleep om te vernieuwen");
		localization.put("release_to_refresh", "Laat los om te vernieuwen");
		localization.put("refreshing", "Vernieuwen");
		localization.put("loading", "Laden");
		localization.put("sorry_an_error_has_occurred_click_to_continue_or_retry_again_later", "SORRY ER GING BIJ ONS IETS MIS. DRUK HIER OM DOOR TE GAAN OF PROBEER HET LATER OPNIEUW.");
		localization.put("notifications", "Notificaties");
		localization.put("do_you_want_to_receive_notifications", "Wil je notificaties van de Winkelapp ontvangen en zo op de hoogte blijven van de allerlaatste nieuwtjes? Je kan dit later eventueel uitzetten bij 'Applicatiebeheer'.");
		localization.put("yes", "Ja");
		localization.put("no", "Nee");

		// Android runs Application.onCreate before any activity's onCreate, so these settings are
		// in place when PennyBaseActivity first reads them.
		PennyBuildManager.getDefaultManager().setLocalization(localization);
		PennyBuildManager.getDefaultManager().setPennyAppUrl(PENNY_APP_URL);
		PennyBuildManager.getDefaultManager().setPennyAppCmsUrl(PENNY_APPCMS_URL);
		PennyBuildManager.getDefaultManager().setPennyApiUrl(PENNY_API_URL);
		PennyBuildManager.getDefaultManager().setEnableCache(PENNY_ENABLE_CACHE);
		PennyBuildManager.getDefaultManager().setCacheTtl(PENNY_CACHE_TTL);
		PennyBuildManager.getDefaultManager().setGcmProjectIdentifier(GCM_PROJECT_IDENTIFIER);

		// The same username and password are registered once for each of the API, app CMS and app
		// URLs.
		WCBasicAuthentication.getInstance().setAuthentication(PENNY_USERNAME, PENNY_PASSWORD, PENNY_API_URL);
		WCBasicAuthentication.getInstance().setAuthentication(PENNY_USERNAME, PENNY_PASSWORD, PENNY_APPCMS_URL);
		WCBasicAuthentication.getInstance().setAuthentication(PENNY_USERNAME, PENNY_PASSWORD, PENNY_APP_URL);

		if (StringUtils.contains(PENNY_SITE_URL, "acc.retailer.example") == true) {
			WCBasicAuthentication.getInstance().setAuthentication(PENNY_USERNAME, PENNY_PASSWORD, PENNY_SITE_URL);
		}
	}

	/**
	 * Gateway, metrics and push all share the API base URL, so moving these services means
	 * changing only PENNY_API_URL or the penny.api.url property.
	 */
	@Override
	public String getGatewayServiceLocation() {
		return PENNY_API_URL;
	}

	@Override
	public String getMetricsServiceLocation() {
		return PENNY_API_URL;
	}

	@Override
	public String getPushNotificationServiceLocation() {
		return PENNY_API_URL;
	}

	@Override
	public DeviceReportingServiceClientSettings getDeviceReportingServiceClientSettings() {
		return null;
	}
}
