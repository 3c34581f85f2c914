/*
 * Passes a named action from the web layer to MetricsServiceClient, together with its payload when
 * one is given.
 */
package com.quarofen.webcore.modules;

import com.quarofen.services.metrics.MetricsServiceClient;
import com.quarofen.web.bridge.WebCoreModule;

import org.apache.commons.lang3.StringUtils;

/**
 * WebCore Metrics module
 */
public class MetricsModule implements WebCoreModule {

	@Override
	public boolean allowMultipleInstances() {
		return false;
	}

	@Deprecated
	public void registerAction(String identifier, String payload) {
		// isEmpty is true only for null or "", so a payload of spaces still takes the two-argument
		// call.
		if(StringUtils.isEmpty(payload)) {
			MetricsServiceClient.registerAction(identifier);
		} else {
			MetricsServiceClient.registerAction(identifier,payload);
		}
	}

}
