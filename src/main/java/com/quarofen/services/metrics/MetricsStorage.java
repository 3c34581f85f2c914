/*
 * Stores metric sessions, exceptions and actions through ObjectStorage, keyed by their device ids.
 * Ids are trimmed on save, and the same trim is applied to the lookup key on update and delete, so
 * an id with surrounding spaces still matches. Every write passes a null completion handler, so
 * callers get no result for writes.
 */
package com.quarofen.services.metrics;

import com.quarofen.core.CompletionHandler;
import com.quarofen.core.touch.utils.ObjectStorage;
import com.quarofen.services.metrics.commons.MetricAction;
import com.quarofen.services.metrics.commons.MetricException;
import com.quarofen.services.metrics.commons.MetricSession;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public class MetricsStorage {

    /**
     * A null id completes at once with a null session and a null exception instead of querying;
     * the client's null checks treat this as no session.
     */
    protected static void getMetricSession(final String sessionId, final CompletionHandler<MetricSession> completionHandler) {
        if (sessionId == null) {
            completionHandler.onCompletion(null, null);
            return;
        }
        ObjectStorage.getObjectWithPropertyMatching(MetricSession.class, "deviceSessionId", sessionId, completionHandler);
    }

    /**
     * With onlyClosed set, returns only sessions whose closed flag is true, which includes both
     * paused and ended ones; otherwise returns every session.
     */
    protected static void getMetricSessions(final boolean onlyClosed, final CompletionHandler<List<MetricSession>> completionHandler) {
        if (onlyClosed) {
            ObjectStorage.getObjectListWithPropertyMatching(MetricSession.class, "closed", true, completionHandler);
        } else {
            ObjectStorage.getObjectList(MetricSession.class, completionHandler);
        }
    }

    protected static void saveMetricSession(final MetricSession metricSession) {
        metricSession.setDeviceSessionId(StringUtils.trim(metricSession.getDeviceSessionId()));
        ObjectStorage.saveObject(metricSession, null);
    }

    protected static void updateMetricSession(final MetricSession metricSession) {
        // Replaces the stored session whose deviceSessionId equals the trimmed id.
        ObjectStorage.overwriteObjectWithPropertyMatching(MetricSession.class, metricSession, "deviceSessionId", StringUtils.trim(metricSession.getDeviceSessionId()), null);
    }

    protected static void removeMetricSession(final MetricSession metricSession) {
        ObjectStorage.deleteObjectWithPropertyMatching(MetricSession.class, "deviceSessionId", StringUtils.trim(metricSession.getDeviceSessionId()), null);
    }

    /**
     * Returns every stored exception, which the client sends together as one batch.
     */
    protected static void getMetricExceptions(final CompletionHandler<List<MetricException>> completionHandler) {
        ObjectStorage.getObjectList(MetricException.class, completionHandler);
    }

    protected static void saveMetricException(final MetricException metricException) {
        metricException.setDeviceExceptionId(StringUtils.trim(metricException.getDeviceExceptionId()));
        ObjectStorage.saveObject(metricException, null);
    }

    /**
     * Matches on deviceExceptionId alone, so either the server's echo or the local copy can be
     * passed in.
     */
    protected static void removeMetricException(final MetricException metricException) {
        ObjectStorage.deleteObjectWithPropertyMatching(MetricException.class, "deviceExceptionId", StringUtils.trim(metricException.getDeviceExceptionId()), null);
    }

    protected static void getMetricActions(final CompletionHandler<List<MetricAction>> completionHandler) {
        ObjectStorage.getObjectList(MetricAction.class, completionHandler);
    }

    protected static void saveMetricAction(final MetricAction metricAction) {
        metricAction.setDeviceActionId(StringUtils.trim(metricAction.getDeviceActionId()));
        ObjectStorage.saveObject(metricAction, null);
    }

    protected static void removeMetricAction(final MetricAction metricAction) {
        // Matches on deviceActionId alone, trimmed the same way as on save.
        ObjectStorage.deleteObjectWithPropertyMatching(MetricAction.class, "deviceActionId", StringUtils.trim(metricAction.getDeviceActionId()), null);
    }
}
