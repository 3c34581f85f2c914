package com.quarofen.holco.penny.service;

import com.google.gson.JsonParseException;
import com.quarofen.core.CompletionHandler;
import com.quarofen.core.QuarofenGsonNamingStrategy;
import com.quarofen.core.request.WCURLRequest;
import com.quarofen.core.request.WCURLResponse;
import com.quarofen.holco.penny.build.PennyBuildManager;
import com.quarofen.holco.penny.service.model.Background;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class PennyServiceClient extends PennyClient
{
    public PennyServiceClient() {
        // The base URL is read once here, so setPennyApiUrl must run before this client is
        // created.
        super(PennyBuildManager.getDefaultManager().getPennyApiUrl());
    }

    public void getLatestBackground(final CompletionHandler<Background> afterResponse)
    {
        WCURLRequest backgroundRequest = this.createRequest(
                "pennyapp/background/latest", WCURLRequest.HttpMethod.GET);

        // Uses the build-wide TTL, so a cache hit calls back with a null response.
        this.launch(backgroundRequest, new WCURLRequest.WCURLRequestCallback() {
            @Override
            public void response(WCURLRequest request, WCURLResponse response, byte[] responseBytes, Exception error)
            {
                if (responseBytes != null && error == null)
                {
                    Background result = null;

                    String responseString = new String(responseBytes);

                    // An empty body completes with a null Background instead of being parsed.
                    if (StringUtils.isNotEmpty(responseString)) {
                        try {
                            result = QuarofenGsonNamingStrategy.getGson().fromJson(responseString, Background.class);
                        } catch (JsonParseException e) {
                            // A body that is no background reaches the caller as its error. Thrown
                            // on, it also drops a cached copy of that body.
                            afterResponse.onCompletion(null, e);
                            throw e;
                        }
                    }

                    afterResponse.onCompletion(result, error);
                }
                else
                {
                    // Without an answer of 200 the caller gets an error, so a failed check is told
                    // apart from a server that holds no background.
                    afterResponse.onCompletion(null, error != null ? error : new IOException("HTTP " + response.getStatusCode()));
                }
            }
        });
    }
}
