/*
 * REST client that answers a request from a file cache when a fresh copy exists and otherwise
 * sends it asynchronously. Each request carries its own callback under the key "afterResponse".
 * The shared processResponse callback caches any body that came back, then looks that callback up
 * and calls it. Cache files are named from the request path and query string, so the same path
 * with the same parameters shares one entry.
 */
package com.quarofen.holco.penny.service;

import com.quarofen.core.request.WCURLRequest;
import com.quarofen.core.request.WCURLResponse;
import com.quarofen.core.utils.FileCacheUtils;
import com.quarofen.holco.penny.build.PennyBuildManager;
import com.quarofen.services.rest.RESTClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PennyClient extends RESTClient
{
    public PennyClient(String baseURL)
    {
        super(baseURL);
    }

    /**
     * Empty map that launch sets as the parameters of every request it sends over the network.
     */
    protected Map<String, String> getDefaultParameters() {
        return new HashMap<String, String>();
    }

    protected void launch(WCURLRequest request, WCURLRequest.WCURLRequestCallback afterResponse) {
        this.launch(request, PennyBuildManager.getDefaultManager().getCacheTtl(), afterResponse);
    }

    /**
     * A cache hit reaches the callback with a null response and null error. If the callback throws
     * on cached bytes, that entry is deleted so the next call goes to the network.
     */
    protected void launch(WCURLRequest request, long cacheTtl, WCURLRequest.WCURLRequestCallback afterResponse) {

        if (cacheTtl > 0 && this.hasCache(request, cacheTtl)) {
            try {
                afterResponse.response(request, null, this.getCache(request), null);
            } catch (Exception e) {
                e.printStackTrace();
                invalidateCache(this.cacheStringForRequest(request));
            }
        } else {
            request.setParameters(this.getDefaultParameters());
            // Stored on the request so processResponse can find the caller's callback.
            request.setObject("afterResponse", afterResponse);
            request.performAsyncRequest(this.processResponse);
        }
    }

    /**
     * Checks only that the file exists, ignoring age; getCache relies on this after launch has
     * already checked freshness.
     */
    protected boolean hasCache(WCURLRequest request) {
        String cacheString = this.cacheStringForRequest(request);

        return FileCacheUtils.cacheFileExists(cacheString);
    }

    protected boolean hasCache(WCURLRequest request, long cacheTtl) {
        String cacheString = this.cacheStringForRequest(request);

        return (FileCacheUtils.cacheFileExists(cacheString) && FileCacheUtils.isCacheTimeToLiveValid(cacheString, cacheTtl));
    }

    /**
     * Returns null when no file exists or reading it fails.
     */
    protected byte[] getCache(WCURLRequest request) {
        try {
            if (this.hasCache(request)) {
                return FileCacheUtils.getCacheBytes(this.cacheStringForRequest(request));
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Failures are printed and swallowed, so the caller still receives the response.
     */
    protected void cache(WCURLRequest request, byte[] data) {
        String cacheString = this.cacheStringForRequest(request);

        try {
            FileCacheUtils.createCacheFile(cacheString);
            FileCacheUtils.writeToCacheFile(cacheString, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The path "/pennyapp/background/latest" with query "?a=1&b=2" becomes
     * "_pennyapp_background_latest_a_1_b_2". Keys longer than 255 characters are cut to their
     * first 254.
     */
    protected String cacheStringForRequest(WCURLRequest request) {
        String cacheString = ((request.getUri().getPath()).replace("/", "_")) + ((request.getParameterQueryString()).replace("?", "_").replace("&", "_").replace("=", "_"));

        if (cacheString.length() > 255) {
            cacheString = StringUtils.substring(cacheString, 0, 254);
        }

        return cacheString;
    }

    protected void invalidateCache(String requestString) {

        try {
            FileCacheUtils.deleteCacheFilesMatching(requestString);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * URL-encodes as UTF-8 before matching, so "a b" is matched as "a+b".
     */
    protected void invalidateCacheUnencodedString(String unencodedRequestString) {
        try {
            String encodedString = URLEncoder.encode(unencodedRequestString, "UTF-8");
            FileCacheUtils.deleteCacheFilesMatching(encodedString);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected WCURLRequest.WCURLRequestCallback processResponse = new WCURLRequest.WCURLRequestCallback() {
        @Override
        public void response(WCURLRequest request, WCURLResponse response, byte[] responseBytes, Exception error) {

            // Any non-null body is cached, whatever its status or error.
            if (request != null && responseBytes != null) {
                PennyClient.this.cache(request, responseBytes);
            }

            if (request != null) {
                WCURLRequest.WCURLRequestCallback afterResponse = (WCURLRequest.WCURLRequestCallback) request.getObject("afterResponse");

                // execute afterResponse block
                try {
                    afterResponse.response(request, response, responseBytes, error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
