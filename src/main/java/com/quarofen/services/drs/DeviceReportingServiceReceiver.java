/*
 * Broadcast receiver that, when fired, sends all stored device reports through the current service
 * application's reporting client. If there is no current application, or device reporting is
 * disabled, it cancels the AlarmManager alarm aimed at this receiver so that it stops firing.
 */
package com.quarofen.services.drs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.quarofen.core.touch.utils.ContextUtils;
import com.quarofen.services.application.KMServiceApplication;

public class DeviceReportingServiceReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(this.getClass().getName(), "Sending DRS reports in background");

        KMServiceApplication serviceApplication = KMServiceApplication.getCurrentServiceApplication();
        if (serviceApplication == null) {
            this.cancelSelf();
        } else if (! serviceApplication.isDeviceReportingEnabled()) {
            this.cancelSelf();
        } else {
            // The network posts started here are asynchronous and continue after onReceive
            // returns.
            serviceApplication.getDeviceReportingServiceClient().sendAllReports();
        }
    }

    private void cancelSelf() {
        Log.i(this.getClass().getName(), "Cancel sending of DRS reports, something is wrong !");
        try {
            Intent deviceReportingServiceReceiverIntent = new Intent(ContextUtils.getInstance().getApplicationContext(), DeviceReportingServiceReceiver.class);
            // AlarmManager.cancel removes only alarms whose PendingIntent matches this one. The
            // component, request code 0 and flags 0 must therefore equal those used when the alarm
            // was set.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ContextUtils.getInstance().getApplicationContext(), 0, deviceReportingServiceReceiverIntent, 0);

            AlarmManager manager = (AlarmManager) ContextUtils.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            manager.cancel(pendingIntent);
        } catch (Exception ex) {
            // Any failure during cancellation is only printed, and the receiver returns normally.
            ex.printStackTrace();
        }
    }
}
