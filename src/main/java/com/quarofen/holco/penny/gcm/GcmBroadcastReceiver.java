/*
 * Push broadcast receiver whose two constructors both pass GcmIntentService to the base receiver.
 */
package com.quarofen.holco.penny.gcm;

import com.quarofen.pushnotifications.PushNotificationBroadcastReceiver;

public class GcmBroadcastReceiver
        extends PushNotificationBroadcastReceiver
{
    public GcmBroadcastReceiver()
    {
        super(GcmIntentService.class);
    }

    public GcmBroadcastReceiver(Class<?> intentServiceClazz)
    {
        super(GcmIntentService.class);
    }
}
