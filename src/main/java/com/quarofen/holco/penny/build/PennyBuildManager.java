/*
 * Holds configuration values in one shared instance that getDefaultManager creates on its first
 * call and returns on every later call. The instance carries three base URLs, a cache switch and
 * time-to-live, a string table and a push sender identifier. Each setter stores exactly what it is
 * given, with no checking, so the localization map is kept by reference. Other classes read these
 * values through the shared instance: the refresh view reads label text, the push handler reads
 * the sender id, and the REST client reads the default cache lifetime.
 */
package com.quarofen.holco.penny.build;

import java.util.Map;

public class PennyBuildManager
{
    private static PennyBuildManager _defaultManager;

    private String _pennyAppUrl;
    private String _pennyAppCmsUrl;
    private String _pennyApiUrl;

    private boolean _enableCache;
    /**
     * Default lifetime that PennyClient.launch uses when no lifetime is given; zero or less there
     * means the cache is never read.
     */
    private long _cacheTtl;

    private Map<String, String> _localization;

    private String _gcmProjectIdentifier;

    /**
     * Creates the instance lazily, so values set before the first call cannot exist; callers must
     * set them on this returned instance.
     */
    public static PennyBuildManager getDefaultManager()
    {
        if (_defaultManager == null)
        {
            _defaultManager = new PennyBuildManager();
        }

        return _defaultManager;
    }

    public Map<String, String> getLocalization() {
        return _localization;
    }

    public void setLocalization(Map<String, String> localization) {
        _localization = localization;
    }

    public String getPennyAppUrl() {
        return _pennyAppUrl;
    }

    public void setPennyAppUrl(String pennyAppUrl) {
        _pennyAppUrl = pennyAppUrl;
    }

    public String getPennyAppCmsUrl() {
        return _pennyAppCmsUrl;
    }

    public void setPennyAppCmsUrl(String pennyAppCmsUrl) {
        _pennyAppCmsUrl = pennyAppCmsUrl;
    }

    public String getPennyApiUrl() {
        return _pennyApiUrl;
    }

    public void setPennyApiUrl(String pennyApiUrl) {
        _pennyApiUrl = pennyApiUrl;
    }

    public boolean isEnableCache() {
        return _enableCache;
    }

    public void setEnableCache(boolean enableCache) {
        _enableCache = enableCache;
    }

    public long getCacheTtl() {
        return _cacheTtl;
    }

    public void setCacheTtl(long cacheTtl) {
        _cacheTtl = cacheTtl;
    }

    public String getGcmProjectIdentifier() {
        return _gcmProjectIdentifier;
    }

    public void setGcmProjectIdentifier(String gcmProjectIdentifier) {
        _gcmProjectIdentifier = gcmProjectIdentifier;
    }

    /**
     * Gives null both when no map has been set and when the key is absent, e.g. "refreshing"
     * before setLocalization is called.
     */
    public String getLocalizedString(String key)
    {
        String value = null;

        if (_localization != null) {
            value = _localization.get(key);
        }

        return value;
    }
}
