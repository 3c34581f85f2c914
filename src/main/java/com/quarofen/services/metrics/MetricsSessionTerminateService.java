/*
 * Started Android service that closes a metrics session from intent extras. It reads the session
 * id, a Calendar pause time and the service location, activates MetricsServiceClient with that
 * location, and closes the session using the pause time as its end.
 */
package com.quarofen.services.metrics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.services.ServiceClientSettings;

import java.util.Calendar;

@Deprecated
public class MetricsSessionTerminateService extends Service {

    private String _sessionId;
    private Calendar _sessionPause;
    private String _metricsServiceLocation;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onStart(Intent startingIntent, int startId) {
        if (startingIntent != null && startingIntent.getExtras() != null) {

            // Sets up ContextUtils with the application context when it has no instance yet.
            if (ContextUtils.getInstance() == null) {
                ContextUtils.getInstance(this.getApplicationContext());
            }

            _sessionId = startingIntent.getExtras().getString("session.active");
            // This extra must hold a Calendar; it becomes the session end.
            _sessionPause = (Calendar) startingIntent.getExtras().get("session.pause");
            _metricsServiceLocation = startingIntent.getExtras().getString("metrics.service");

            MetricsServiceClient.activate(new ServiceClientSettings(_metricsServiceLocation));
            MetricsServiceClient.closeSession(_sessionId, _sessionPause);
        }
    }
}
