/*
 * Records app sessions, exceptions and actions on the device and sends them to the "metrics"
 * service. Static entry points forward to one shared instance created by activate, and that
 * instance holds the session state in _activeSessionId and _lastActiveSession. Each record is
 * saved first through MetricsStorage and deleted locally only after the service confirms it:
 * sessions once both sides report them closed, exceptions and actions after a batch push answered
 * with true. A session goes from register to pause (closed, with a pause time), back to register
 * (reopened), and finally to close, which stamps an end and clears the active id so the next
 * register starts a new session.
 */
package com.quarofen.services.metrics;

import com.google.gson.Gson;
import com.quarofen.core.CompletionHandler;
import com.quarofen.core.application.KMApplication;
import com.quarofen.core.request.WCURLRequest;
import com.quarofen.core.request.WCURLResponse;
import com.quarofen.core.touch.utils.Base64;
import com.quarofen.core.touch.utils.DeviceUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import com.quarofen.core.touch.utils.JSONUtils;
import com.quarofen.services.ServiceClient;
import com.quarofen.services.ServiceClientSettings;
import com.quarofen.services.commons.ServiceObjectList;
import com.quarofen.services.metrics.commons.MetricAction;
import com.quarofen.services.metrics.commons.MetricException;
import com.quarofen.services.metrics.commons.MetricSession;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Static API over a single lazily created instance; activate must run before any other static
 * call, because the no-argument getActiveInstance returns the field without checking it.
 */
@Deprecated
public class MetricsServiceClient extends ServiceClient {

    /**
     * Shared instance, assigned only inside activate under _serviceClientLock.
     */
    private static MetricsServiceClient _serviceClient;
    private static Object _serviceClientLock = new Object();
    /**
     * Id of the open session; when it is null or empty, the next registerSession creates a new
     * session instead of resuming one.
     */
    private String _activeSessionId;
    /**
     * Session that later exceptions and actions are linked to; closeSession does not clear it, so
     * records made after a close still point at the last session.
     */
    private MetricSession _lastActiveSession;
    /**
     * Zero-length arrays used only as monitors, one per kind of stored record, so starting a push
     * of one kind never waits on a push of another kind.
     */
    private Object[] _ancientMetricSessionLock = new Object[]{};
    private Object[] _ancientMetricExceptionLock = new Object[]{};
    private Object[] _ancientMetricActionLock = new Object[]{};

    /**
     * On an existing instance this only replaces the settings, so calling it again with another
     * service location redirects later requests.
     */
    public static void activate(ServiceClientSettings serviceClientSettings) {
        getActiveInstance(serviceClientSettings);
    }

    public static String getActiveSessionId() {
        return getActiveInstance().mGetActiveSessionId();
    }

    public static void registerSession() {
        getActiveInstance().mRegisterSession();
    }

    public static void pauseSession() {
        getActiveInstance().mPauseSession();
    }

    public static void closeSession() {
        getActiveInstance().mDeactivateSession(Calendar.getInstance());
    }

    /**
     * Closes a session named by id with a given end time; MetricsSessionTerminateService uses it
     * and passes the pause time it received as the end.
     */
    protected static void closeSession(String sessionId, Calendar ending) {
        getActiveInstance().mDeactivateSession(sessionId, ending);
    }

    public static void registerAncientSessions() {
        getActiveInstance().mRegisterAncientSessions();
    }

    public static void registerException(Throwable throwable) {
        getActiveInstance().mRegisterException(throwable);
    }

    /**
     * Sends every stored exception in one batch request; each is deleted locally only if the
     * service answers true.
     */
    protected static void pushExceptionsToService() {
        getActiveInstance().mRegisterAncientExceptions();
    }

    public static void registerAction(String identifier) {
        getActiveInstance().mRegisterAction(identifier, null);
    }

    public static void registerAction(String identifier, String payload) {
        getActiveInstance().mRegisterAction(identifier, payload);
    }

    /**
     * Sends every stored action in one batch request, with the same delete-on-true rule as
     * exceptions.
     */
    protected static void pushActionsToService() {
        getActiveInstance().mRegisterAncientActions();
    }

    /**
     * Returns null until activate has run.
     */
    private static MetricsServiceClient getActiveInstance() {
        return _serviceClient;
    }

    /**
     * Creation and the settings update happen under one lock, so two concurrent activations cannot
     * build two instances.
     */
    private static MetricsServiceClient getActiveInstance(ServiceClientSettings serviceClientSettings) {
        synchronized (_serviceClientLock) {
            if (_serviceClient == null) {
                _serviceClient = new MetricsServiceClient(serviceClientSettings);
            }
            _serviceClient.setServiceClientSettings(serviceClientSettings);
        }
        return _serviceClient;
    }

    private MetricsServiceClient() {
        super("metrics");
    }

    private MetricsServiceClient(ServiceClientSettings serviceClientSettings) {
        super("metrics");
        this.setServiceClientSettings(serviceClientSettings);
    }

    private synchronized String mGetActiveSessionId() {
        return _activeSessionId;
    }

    /**
     * Reuses the active session when one exists. Example: register creates id A, pause marks A
     * closed, and a second register finds A non-empty and reopens it rather than making a new id.
     */
    private synchronized void mRegisterSession() {
        if (StringUtils.isEmpty(_activeSessionId)) {
            _lastActiveSession = null;
            _activeSessionId = UUID.randomUUID().toString();
            MetricSession metricSession = new MetricSession();
            metricSession.setApplicationId(KMApplication.getApplicationId());
            metricSession.setApplicationVersion(KMApplication.getApplicationVersion());
            // The Wi-Fi MAC address serves as the device id.
            metricSession.setDeviceId(DeviceUtils.getWifiMacAddress());
            metricSession.setDeviceSessionId(_activeSessionId);
            metricSession.setSessionStart(Calendar.getInstance().getTime());
            _lastActiveSession = metricSession;
            // Saved locally before the asynchronous request, so the session is still stored if the
            // send fails.
            MetricsStorage.saveMetricSession(metricSession);
            this.registerOrUpdateSession(metricSession);
        } else {
            this.mContinueSession();
        }
    }

    /**
     * Undoes a pause: clearing the pause time and the closed flag keeps the session out of
     * registerAncientSessions, which fetches only closed sessions.
     */
    private synchronized void mContinueSession() {
        MetricsStorage.getMetricSession(_activeSessionId, new CompletionHandler<MetricSession>() {
            @Override
            public void onCompletion(MetricSession metricSession, Exception exception) {
                if (metricSession != null) {
                    metricSession.setSessionPause(null);
                    metricSession.setClosed(false);
                    MetricsStorage.updateMetricSession(metricSession);
                }
            }
        });
    }

    /**
     * Marks the session closed with a pause time but keeps _activeSessionId, so a later
     * registerSession resumes it. A later process starts with no active id and sends it through
     * registerAncientSessions, using the pause time as its end.
     */
    private synchronized void mPauseSession() {
        MetricsStorage.getMetricSession(_activeSessionId, new CompletionHandler<MetricSession>() {
            @Override
            public void onCompletion(MetricSession metricSession, Exception exception) {
                if (metricSession != null) {
                    metricSession.setSessionPause(Calendar.getInstance().getTime());
                    metricSession.setClosed(true);
                    MetricsStorage.updateMetricSession(metricSession);
                }
            }
        });
    }

    private synchronized void mDeactivateSession(Calendar ending) {
        this.mDeactivateSession(_activeSessionId, ending);
    }

    /**
     * Nothing is updated or sent when no stored session matches the id; MetricsStorage answers a
     * null id with a null session.
     */
    private synchronized void mDeactivateSession(String sessionId, Calendar ending) {
        MetricsStorage.getMetricSession(sessionId, new CompletionHandler<MetricSession>() {
            @Override
            public void onCompletion(MetricSession metricSession, Exception exception) {
                if (metricSession != null) {
                    metricSession.setSessionEnd(ending.getTime());
                    metricSession.setClosed(true);
                    MetricsStorage.updateMetricSession(metricSession);
                    // Clears the active id whatever sessionId named, so the next registerSession
                    // starts a fresh session.
                    MetricsServiceClient.this._activeSessionId = null;
                    // Sent as closed, so the local copy is removed once the service also reports
                    // it closed.
                    MetricsServiceClient.this.registerOrUpdateSession(metricSession);
                }
            }
        });
    }

    /**
     * Runs on a new thread and sends every stored session that has its closed flag set, except the
     * active session, which a resume in this process continues.
     */
    private void mRegisterAncientSessions() {
        Thread runThread = new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (_ancientMetricSessionLock) {
                    MetricsStorage.getMetricSessions(true, new CompletionHandler<List<MetricSession>>() {
                        @Override
                        public void onCompletion(List<MetricSession> ancientMetricSessions, Exception exception) {
                            for (MetricSession ancientMetricSession : ancientMetricSessions) {
                                if (StringUtils.equals(ancientMetricSession.getDeviceSessionId(), mGetActiveSessionId())) {
                                    continue;
                                }
                                // A paused session that never got an end is finished at its pause
                                // time. Example: a session with pause time P and no end is sent
                                // with end P.
                                if (ancientMetricSession.getSessionEnd() == null && ancientMetricSession.getSessionPause() != null) {
                                    ancientMetricSession.setSessionEnd(ancientMetricSession.getSessionPause());
                                }
                                MetricsServiceClient.this.registerOrUpdateSession(ancientMetricSession);
                            }
                        }
                    });
                }
            }
        });
        runThread.start();
    }

    /**
     * Only saves locally; nothing is sent until pushExceptionsToService. The session link is null
     * if registerSession has not run yet.
     */
    private void mRegisterException(Throwable throwable) {
        MetricException metricException = new MetricException();
        metricException.setOccurrence(Calendar.getInstance().getTime());
        metricException.setStacktrace(ExceptionUtils.getStackTrace(throwable));
        metricException.setDeviceExceptionId(generateDeviceRandomUUID());
        metricException.setMetricSession(_lastActiveSession);
        MetricsStorage.saveMetricException(metricException);
    }

    private void mRegisterAncientExceptions() {
        synchronized (_ancientMetricExceptionLock) {
            MetricsStorage.getMetricExceptions(new CompletionHandler<List<MetricException>>() {
                @Override
                public void onCompletion(List<MetricException> ancientMetricExceptions, Exception exception) {
                    MetricsServiceClient.this.pushExceptionBatchToService(ancientMetricExceptions);
                }
            });
        }
    }

    /**
     * Saves an action locally with its own device id and the current time. An empty or null
     * payload is left unset rather than stored.
     */
    private void mRegisterAction(String identifier, String payload) {
        MetricAction metricAction = new MetricAction();
        metricAction.setDeviceActionId(generateDeviceRandomUUID());
        metricAction.setIdentifier(identifier);
        if (StringUtils.isNotEmpty(payload)) {
            metricAction.setPayload(payload);
        }
        metricAction.setOccurrence(Calendar.getInstance().getTime());
        metricAction.setMetricSession(_lastActiveSession);
        MetricsStorage.saveMetricAction(metricAction);
    }

    private void mRegisterAncientActions() {
        synchronized (_ancientMetricActionLock) {
            MetricsStorage.getMetricActions(new CompletionHandler<List<MetricAction>>() {
                @Override
                public void onCompletion(List<MetricAction> ancientMetricActions, Exception exception) {
                    MetricsServiceClient.this.pushActionBatchToService(ancientMetricActions);
                }
            });
        }
    }

    /**
     * Posts the session to session/register, and the service replies with its own copy. The local
     * record is deleted only when both the sent copy and the returned copy are closed, so open or
     * paused sessions stay stored for later updates. Failures are only printed, and the record
     * stays stored to be sent again.
     */
    private void registerOrUpdateSession(final MetricSession metricSession) {
        String sessionJson = JSONUtils.toJson(metricSession);
        WCURLRequest request = createRequest("session/register", WCURLRequest.HttpMethod.POST, sessionJson, "application/json");
        WCURLRequest.WCURLRequestCallback afterRegistration = new WCURLRequest.WCURLRequestCallback() {
            @Override
            public void response(WCURLRequest request, WCURLResponse response, byte[] responseBytes, Exception exception) {
                if (exception == null && responseBytes != null) {
                    String responseString = new String(responseBytes);
                    MetricSession remoteMetricSession = JSONUtils.fromJson(responseString, MetricSession.class);
                    if (remoteMetricSession != null) {
                        if (metricSession.isClosed() && remoteMetricSession.isClosed()) {
                            MetricsStorage.removeMetricSession(metricSession);
                        }
                    }
                } else if (exception != null) {
                    exception.printStackTrace();
                }
            }
        };
        request.performAsyncRequest(afterRegistration);
    }

    /**
     * Sends one exception. The local record is deleted by the deviceExceptionId echoed in the
     * reply, and only when the reply carries a non-empty uid.
     */
    private void pushExceptionToService(MetricException metricException) {
        String exceptionJson = JSONUtils.toJson(metricException);
        WCURLRequest request = createRequest("session/exception", WCURLRequest.HttpMethod.POST, exceptionJson, "application/json");
        WCURLRequest.WCURLRequestCallback afterRegistration = new WCURLRequest.WCURLRequestCallback() {
            @Override
            public void response(WCURLRequest request, WCURLResponse response, byte[] responseBytes, Exception exception) {
                if (exception == null && responseBytes != null) {
                    String responseString = new String(responseBytes);
                    MetricException remoteMetricException = JSONUtils.fromJson(responseString, MetricException.class);
                    if (remoteMetricException != null && StringUtils.isNotEmpty(remoteMetricException.getUid())) {
                        MetricsStorage.removeMetricException(remoteMetricException);
                    }
                } else if (exception != null) {
                    exception.printStackTrace();
                }
            }
        };

        request.performAsyncRequest(afterRegistration);
    }

    /**
     * A null or empty list sends nothing. The reply body is parsed as a JSON boolean: only true
     * deletes the items, while false, null or a request error keeps them all for the next push.
     */
    private void pushExceptionBatchToService(final List<MetricException> metricExceptionList) {
        if (metricExceptionList != null && metricExceptionList.size() > 0) {
            final ServiceObjectList<MetricException> metricExceptionObjectList = new ServiceObjectList<>();
            // The items are wrapped in a ServiceObjectList so the request body is one JSON object
            // that holds the list.
            metricExceptionObjectList.getItemList().addAll(metricExceptionList);
            String exceptionJson = JSONUtils.toJson(metricExceptionObjectList);
            WCURLRequest request = createRequest("session/exception/batch", WCURLRequest.HttpMethod.POST, exceptionJson, "application/json");
            WCURLRequest.WCURLRequestCallback afterRegistration = new WCURLRequest.WCURLRequestCallback() {
                @Override
                public void response(WCURLRequest request, WCURLResponse response, byte[] responseBytes, Exception exception) {
                    if (exception == null && responseBytes != null) {
                        String batchSuccessJson = new String(responseBytes);
                        Boolean batchSuccessfullyPushed = new Gson().fromJson(batchSuccessJson, Boolean.class);
                        if (Boolean.TRUE.equals(batchSuccessfullyPushed)) {
                            for (MetricException metricException : metricExceptionObjectList.getItemList()) {
                                // Deletes by the deviceExceptionId of the local copies that were
                                // sent, not of anything in the reply.
                                MetricsStorage.removeMetricException(metricException);
                            }
                        }
                    } else if (exception != null) {
                        exception.printStackTrace();
                    }
                }
            };

            request.performAsyncRequest(afterRegistration);
        }
    }

    /**
     * Sends one action. The local record is deleted by the deviceActionId echoed in the reply, and
     * only when the reply carries a non-empty uid.
     */
    private void pushActionToService(MetricAction metricAction) {
        String actionJson = JSONUtils.toJson(metricAction);

        WCURLRequest request = createRequest("session/action", WCURLRequest.HttpMethod.POST, actionJson, "application/json");
        WCURLRequest.WCURLRequestCallback afterRegistration = new WCURLRequest.WCURLRequestCallback() {
            @Override
            public void response(WCURLRequest request, WCURLResponse response, byte[] responseBytes, Exception exception) {
                if (exception == null && responseBytes != null) {
                    String responseString = new String(responseBytes);
                    MetricAction remoteMetricAction = JSONUtils.fromJson(responseString, MetricAction.class);
                    if (remoteMetricAction != null && StringUtils.isNotEmpty(remoteMetricAction.getUid())) {
                        MetricsStorage.removeMetricAction(remoteMetricAction);
                    }
                } else if (exception != null) {
                    exception.printStackTrace();
                }
            }
        };

        request.performAsyncRequest(afterRegistration);
    }

    /**
     * Same pattern as pushExceptionBatchToService: it posts actions to session/action/batch and
     * deletes every sent action only on a true reply.
     */
    private void pushActionBatchToService(final List<MetricAction> metricActionList) {
        if (metricActionList != null && metricActionList.size() > 0) {
            final ServiceObjectList<MetricAction> metricActionObjectList = new ServiceObjectList<>();
            metricActionObjectList.getItemList().addAll(metricActionList);
            String actionListJson = JSONUtils.toJson(metricActionObjectList);
            WCURLRequest request = createRequest("session/action/batch", WCURLRequest.HttpMethod.POST, actionListJson, "application/json");
            WCURLRequest.WCURLRequestCallback afterRegistration = new WCURLRequest.WCURLRequestCallback() {
                @Override
                public void response(WCURLRequest request, WCURLResponse response, byte[] responseBytes, Exception exception) {
                    if (exception == null && responseBytes != null) {
                        String batchSuccessJson = new String(responseBytes);
                        Boolean batchSuccessfullyPushed = new Gson().fromJson(batchSuccessJson, Boolean.class);
                        if (Boolean.TRUE.equals(batchSuccessfullyPushed)) {
                            for (MetricAction metricAction : metricActionObjectList.getItemList()) {
                                MetricsStorage.removeMetricAction(metricAction);
                            }
                        }
                    } else if (exception != null) {
                        exception.printStackTrace();
                    }
                }
            };
            request.performAsyncRequest(afterRegistration);
        }
    }

    // Device MAC address plus a random UUID, Base64-encoded without line wraps
    private String generateDeviceRandomUUID() {
        // The random UUID makes every id different, so a later delete by this id removes exactly
        // one record.
        String macAddress = DeviceUtils.getWifiMacAddress();
        String uniqueId = UUID.randomUUID().toString();
        return Base64.encodeToString((macAddress + uniqueId).getBytes(), android.util.Base64.NO_WRAP);
    }
}
