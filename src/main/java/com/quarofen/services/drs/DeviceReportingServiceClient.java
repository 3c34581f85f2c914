/*
 * Reports app events (actions, closes, startups, exceptions) and a device description to a
 * reporting web service as JSON POSTs. Each event gets an ID made from a counter and a timestamp,
 * is persisted through ObjectStorage, and is then posted. An HTTP 200 reply deletes the stored
 * copy by that ID, so events whose post fails stay stored until sendAllReports loads and posts
 * them again. Every post first obtains an access token from ApiClient, sends it as a Bearer
 * header, and logs that token out once the response has been handled. Device info is posted on
 * each call but never stored.
 */
package com.quarofen.services.drs;

import android.util.Log;

import com.google.gson.Gson;
import com.quarofen.core.CompletionHandler;
import com.quarofen.core.QuarofenGsonNamingStrategy;
import com.quarofen.core.request.WCURLRequest;
import com.quarofen.core.request.WCURLResponse;
import com.quarofen.core.touch.utils.AppUtils;
import com.quarofen.core.touch.utils.ApplicationPreferences;
import com.quarofen.core.touch.utils.DeviceUtils;
import com.quarofen.core.touch.utils.ObjectStorage;
import com.quarofen.core.utils.DateUtils;
import com.quarofen.services.ServiceClient;
import com.quarofen.services.api.ApiClient;
import com.quarofen.services.api.model.ApiTokenResult;
import com.quarofen.services.drs.model.AppAction;
import com.quarofen.services.drs.model.AppCloseAction;
import com.quarofen.services.drs.model.AppDeviceInfo;
import com.quarofen.services.drs.model.AppException;
import com.quarofen.services.drs.model.AppPlatform;
import com.quarofen.services.drs.model.AppStartupAction;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class DeviceReportingServiceClient extends ServiceClient {
    /**
     * Preference keys for per-kind counters; each event kind numbers its IDs independently of the
     * others.
     */
    private static final String APP_ACTION_COUNT = "APP_ACTION_COUNT";
    private static final String APP_CLOSE_ACTION_COUNT = "APP_CLOSE_ACTION_COUNT";
    private static final String APP_EXCEPTION_COUNT = "APP_EXCEPTION_COUNT";
    private static final String APP_STARTUP_ACTION_COUNT = "APP_STARTUP_ACTION_COUNT";

    private DeviceReportingServiceClientSettings _deviceReportingServiceClientSettings;
    /**
     * Built once in the constructor against the same web service location as the reports; it
     * issues and releases the token used by each post.
     */
    private ApiClient _apiClient;


    public DeviceReportingServiceClient(DeviceReportingServiceClientSettings deviceReportingServiceClientSettings) {
        super(deviceReportingServiceClientSettings);
        this._deviceReportingServiceClientSettings = deviceReportingServiceClientSettings;

        this._apiClient = new ApiClient(this._deviceReportingServiceClientSettings.getWebServiceLocation(), "device-reporting-service.crt.pem", "device-reporting-service.key.der");
    }


    /**
     * Posts fresh device info, then loads every stored item of each event kind and posts it.
     * Successful posts delete their item, and failed ones remain for the next call. The four loads
     * are started one after another, but their callbacks and posts complete independently.
     */
    public void sendAllReports() {
        this.reportDeviceInfo();

        ObjectStorage.getObjectList(AppAction.class, new CompletionHandler<List<AppAction>>() {
            @Override
            public void onCompletion(List<AppAction> result, Exception exception) {
                for (AppAction appAction : result) {
                    postAction(appAction);
                }
            }
        });

        ObjectStorage.getObjectList(AppCloseAction.class, new CompletionHandler<List<AppCloseAction>>() {
            @Override
            public void onCompletion(List<AppCloseAction> result, Exception exception) {
                for (AppCloseAction appCloseAction : result) {
                    postCloseAction(appCloseAction);
                }
            }
        });

        ObjectStorage.getObjectList(AppException.class, new CompletionHandler<List<AppException>>() {
            @Override
            public void onCompletion(List<AppException> result, Exception exception) {
                for (AppException appException : result) {
                    postException(appException);
                }
            }
        });

        ObjectStorage.getObjectList(AppStartupAction.class, new CompletionHandler<List<AppStartupAction>>() {
            @Override
            public void onCompletion(List<AppStartupAction> result, Exception exception) {
                for (AppStartupAction appStartupAction : result) {
                    postStartupAction(appStartupAction);
                }
            }
        });
    }

    /**
     * Reports the action with a null payload.
     */
    public void reportAction(String action) {
        this.reportAction(action, null);
    }

    /**
     * Stamps the action with the package name, the current time and the Wi-Fi MAC address as
     * device ID, then gives it the next counter-based ID. It posts only from the save callback, so
     * the stored copy exists before a 200 reply tries to delete it.
     */
    public void reportAction(String action, String payload) {
        final AppAction appAction = new AppAction();
        appAction.setBundleId(AppUtils.getApplicationPackageName());
        appAction.setAction(action);
        appAction.setPayload(payload);
        appAction.setOccurrence(new Date());
        appAction.setAppDeviceId(DeviceUtils.getWifiMacAddress());

        // Starts at 0 when no counter is stored and otherwise uses the stored value plus one. For
        // example, a stored 4 yields 5, and the ID is "5-" followed by the current time in ISO
        // 8601 form.
        int actionCount = 0;
        if (ApplicationPreferences.hasPreferenceForKey(APP_ACTION_COUNT)) {
            actionCount = ApplicationPreferences.integerForKey(APP_ACTION_COUNT);
            actionCount++;
        }
        appAction.setActionId(String.valueOf(actionCount) + "-" + DateUtils.stringByUsingIso8601Format(new Date(), true));
        // The counter is saved before the event is stored or sent, so a later failure still uses
        // up that number.
        ApplicationPreferences.setIntegerForKey(actionCount, APP_ACTION_COUNT);

        ObjectStorage.saveObject(appAction, new CompletionHandler<Void>() {
            @Override
            public void onCompletion(Void result, Exception exception) {
                // Posts whether or not the save reported an exception.
                postAction(appAction);
            }
        });
    }

    /**
     * Follows the same steps as reportAction, using its own counter and no action name or payload,
     * and posts to report/close.
     */
    public void reportCloseAction() {
        final AppCloseAction appCloseAction = new AppCloseAction();
        appCloseAction.setBundleId(AppUtils.getApplicationPackageName());
        appCloseAction.setOccurrence(new Date());
        appCloseAction.setAppDeviceId(DeviceUtils.getWifiMacAddress());

        int actionCount = 0;
        if (ApplicationPreferences.hasPreferenceForKey(APP_CLOSE_ACTION_COUNT)) {
            actionCount = ApplicationPreferences.integerForKey(APP_CLOSE_ACTION_COUNT);
            actionCount++;
        }
        appCloseAction.setActionId(String.valueOf(actionCount) + "-" + DateUtils.stringByUsingIso8601Format(new Date(), true));
        ApplicationPreferences.setIntegerForKey(actionCount, APP_CLOSE_ACTION_COUNT);

        ObjectStorage.saveObject(appCloseAction, new CompletionHandler<Void>() {
            @Override
            public void onCompletion(Void result, Exception exception) {
                postCloseAction(appCloseAction);
            }
        });
    }

    /**
     * Uses the Wi-Fi MAC address as the app device ID, matching the ID stamped on every event. No
     * ID is assigned and nothing is stored; the object is posted straight to register.
     */
    public void reportDeviceInfo() {
        final AppDeviceInfo appDeviceInfo = new AppDeviceInfo();
        appDeviceInfo.setAppDeviceId(DeviceUtils.getWifiMacAddress());
        appDeviceInfo.setBluetoothMacAddress(DeviceUtils.getBluetoothMacAddress());
        appDeviceInfo.setBundleId(AppUtils.getApplicationPackageName());
        appDeviceInfo.setInstalledVersion(AppUtils.getApplicationVersionName());
        appDeviceInfo.setModel(DeviceUtils.getDeviceModel());
        appDeviceInfo.setPlatform(AppPlatform.ANDROID);
        appDeviceInfo.setPlatformVersion(AppUtils.getOsCodeNameWithVersion());
        appDeviceInfo.setWifiMacAddress(DeviceUtils.getWifiMacAddress());

        this.postDeviceInfo(appDeviceInfo);
    }

    /**
     * Unlike the other report methods, it calls postException directly after saveObject instead of
     * from a save callback. A 200 reply deletes the stored copy by exceptionId.
     */
    public void reportException(Throwable ex) {
        final AppException appException = new AppException();
        appException.setBundleId(AppUtils.getApplicationPackageName());
        appException.setOccurrence(new Date());
        // Keeps the full printed stack trace text produced by commons-lang, not the Throwable
        // itself.
        appException.setStackTrace(ExceptionUtils.getStackTrace(ex));
        appException.setAppDeviceId(DeviceUtils.getWifiMacAddress());

        int exceptionCount = 0;
        if (ApplicationPreferences.hasPreferenceForKey(APP_EXCEPTION_COUNT)) {
            exceptionCount = ApplicationPreferences.integerForKey(APP_EXCEPTION_COUNT);
            exceptionCount++;
        }
        appException.setExceptionId(String.valueOf(exceptionCount) + "-" + DateUtils.stringByUsingIso8601Format(new Date(), true));
        ApplicationPreferences.setIntegerForKey(exceptionCount, APP_EXCEPTION_COUNT);

        ObjectStorage.saveObject(appException);
        this.postException(appException);
    }

    public void reportStartupAction() {
        final AppStartupAction appStartupAction = new AppStartupAction();
        appStartupAction.setBundleId(AppUtils.getApplicationPackageName());
        appStartupAction.setOccurrence(new Date());
        appStartupAction.setAppDeviceId(DeviceUtils.getWifiMacAddress());

        int actionCount = 0;
        if (ApplicationPreferences.hasPreferenceForKey(APP_STARTUP_ACTION_COUNT)) {
            actionCount = ApplicationPreferences.integerForKey(APP_STARTUP_ACTION_COUNT);
            actionCount++;
        }
        appStartupAction.setActionId(String.valueOf(actionCount) + "-" + DateUtils.stringByUsingIso8601Format(new Date(), true));
        ApplicationPreferences.setIntegerForKey(actionCount, APP_STARTUP_ACTION_COUNT);

        ObjectStorage.saveObject(appStartupAction, new CompletionHandler<Void>() {
            @Override
            public void onCompletion(Void result, Exception exception) {
                postStartupAction(appStartupAction);
            }
        });
    }

    /**
     * Deletes the stored action by actionId only when there is a response, no request exception
     * and status 200. Any other status or a failure leaves the action stored for a later
     * sendAllReports.
     */
    private void postAction(final AppAction appAction) {
        this.postToWebservice("report/action", appAction, new WCURLRequest.WCURLRequestCallback() {
            @Override
            public void response(WCURLRequest request, WCURLResponse response, byte[] responseBytes, Exception requestException) {
                if (response != null && requestException == null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    ObjectStorage.deleteObjectWithPropertyMatching(AppAction.class, "actionId", appAction.getActionId(), null);
                }
            }
        });
    }

    /**
     * Uses the same success rule as postAction, against report/close.
     */
    private void postCloseAction(final AppCloseAction appCloseAction) {
        this.postToWebservice("report/close", appCloseAction, new WCURLRequest.WCURLRequestCallback() {
            @Override
            public void response(WCURLRequest request, WCURLResponse response, byte[] responseBytes, Exception requestException) {
                if (response != null && requestException == null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    ObjectStorage.deleteObjectWithPropertyMatching(AppCloseAction.class, "actionId", appCloseAction.getActionId(), null);
                }
            }
        });
    }

    /**
     * The empty callback means the register response is never examined and nothing is deleted or
     * retried from storage.
     */
    private void postDeviceInfo(final AppDeviceInfo appDeviceInfo) {
        this.postToWebservice("register", appDeviceInfo, new WCURLRequest.WCURLRequestCallback() {
            @Override
            public void response(WCURLRequest request, WCURLResponse response, byte[] responseBytes, Exception requestException) {

            }
        });
    }

    /**
     * Matches on the exceptionId property, since exceptions carry their ID there rather than in
     * actionId.
     */
    private void postException(final AppException appException) {
        this.postToWebservice("report/exception", appException, new WCURLRequest.WCURLRequestCallback() {
            @Override
            public void response(WCURLRequest request, WCURLResponse response, byte[] responseBytes, Exception requestException) {
                if (response != null && requestException == null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    ObjectStorage.deleteObjectWithPropertyMatching(AppException.class, "exceptionId", appException.getExceptionId(), null);
                }
            }
        });
    }

    /**
     * Uses the same success rule as postAction, against report/startup.
     */
    private void postStartupAction(final AppStartupAction appStartupAction) {
        this.postToWebservice("report/startup", appStartupAction, new WCURLRequest.WCURLRequestCallback() {
            @Override
            public void response(WCURLRequest request, WCURLResponse response, byte[] responseBytes, Exception requestException) {
                if (response != null && requestException == null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    ObjectStorage.deleteObjectWithPropertyMatching(AppStartupAction.class, "actionId", appStartupAction.getActionId(), null);
                }
            }
        });
    }

    /**
     * Shared POST path for every endpoint: check settings and payload, get a token, serialize with
     * the project's Gson naming strategy, POST, then forward the response and log the token out.
     * When settings are missing, the object is null, authentication fails, or the token or JSON is
     * blank, it returns without calling requestCallback. Callers then see no outcome, and stored
     * events simply remain.
     */
    @Override
    protected void postToWebservice(final String webservicePath, final Object objectToPost, final WCURLRequest.WCURLRequestCallback requestCallback) {
        if (this._deviceReportingServiceClientSettings == null) {
            Log.e(this.getClass().getName(), "Cannot post to webservice without ServiceClientSettings");
            return;
        }
        if (objectToPost == null) {
            Log.e(this.getClass().getName(), "Cannot post an non-existing object.");
            return;
        }

        this.authenticate(new CompletionHandler<ApiTokenResult>() {
            @Override
            public void onCompletion(ApiTokenResult apiTokenResult, Exception exception) {
                // Requires both the result wrapper and its nested result. Otherwise nothing is
                // sent.
                if (apiTokenResult != null && exception == null && apiTokenResult.getResult() != null) {
                    final String accessToken = apiTokenResult.getResult().getAccessToken();
                    if (StringUtils.isBlank(accessToken)) {
                        return;
                    }

                    try {
                        Gson gson = QuarofenGsonNamingStrategy.getGson();
                        String objectToPostJson = gson.toJson(objectToPost);

                        if (StringUtils.isBlank(objectToPostJson)) {
                            Log.e(this.getClass().getName(), "Unable to serialize object for use with DRS.");
                            return;
                        }

                        // For example, location "<location>" and path "report/action" produce
                        // "<location>/drs/report/action".
                        final WCURLRequest request = new WCURLRequest(_deviceReportingServiceClientSettings.getWebServiceLocation() + "/drs/" + webservicePath);
                        request.setHeader("Authorization", "Bearer " + accessToken);
                        request.setHttpMethod(WCURLRequest.HttpMethod.POST);
                        request.setBody(objectToPostJson, "application/json");
                        request.performAsyncRequest(new WCURLRequest.WCURLRequestCallback() {
                            @Override
                            public void response(WCURLRequest request, WCURLResponse response, byte[] responseBytes, Exception requestException) {
                                // Exceptions thrown by the caller's callback are swallowed. The
                                // finally block still logs the token out, so each token serves one
                                // request.
                                try {
                                    if (requestCallback != null) {
                                        requestCallback.response(request, response, responseBytes, requestException);
                                    }
                                } catch (Exception e) {

                                } finally {
                                    // Always release the access token once the request is done
                                    _apiClient.logout(accessToken);
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Failures while building or starting the request are only printed, and
                        // the caller's callback is not invoked.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Forwards ApiClient's token result to the handler. On an exception it passes a null result
     * with that exception; otherwise it passes the result, possibly null, with a null exception.
     */
    private void authenticate(final CompletionHandler<ApiTokenResult> requestCallback) {
        _apiClient.requestAccessToken(_deviceReportingServiceClientSettings.getApiKey(), new CompletionHandler<ApiTokenResult>() {
            @Override
            public void onCompletion(ApiTokenResult apiTokenResult, Exception exception) {
                if (exception != null) {
                    requestCallback.onCompletion(null, exception);
                } else {
                    requestCallback.onCompletion(apiTokenResult, null);
                }
            }
        });
    }
}
