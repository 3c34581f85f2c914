/*
 * Stand-in for Google Play services' GcmReceiver, which is not served on Maven Central; plays the
 * host's part only. A GCM RECEIVE broadcast is handed, under a wake lock, to the service of this
 * app that handles that action (its GcmListenerService).
 */
package com.google.android.gms.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.List;

public class GcmReceiver extends WakefulBroadcastReceiver {
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	@Override
	public void onReceive(Context context, Intent intent) {
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
				new Intent(ACTION_RECEIVE).setPackage(context.getPackageName()), 0);

		if (!services.isEmpty()) {
			intent.setComponent(new ComponentName(context.getPackageName(), services.get(0).serviceInfo.name));
			startWakefulService(context, intent);
			setResultCode(Activity.RESULT_OK);
		}
	}
}
