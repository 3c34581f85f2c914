/*
 * Settings for the device reporting client: the web service location, which goes to the base
 * class, and an API key. The key is null until it is set and is used when requesting access
 * tokens.
 */
package com.quarofen.services.drs;

import com.quarofen.services.ServiceClientSettings;

public class DeviceReportingServiceClientSettings extends ServiceClientSettings {
    private String _apiKey;


    public DeviceReportingServiceClientSettings(String webServiceLocation) {
        super(webServiceLocation);
    }


    public String getApiKey() {
        return this._apiKey;
    }

    public void setApiKey(String apiKey) {
        this._apiKey = apiKey;
    }
}
