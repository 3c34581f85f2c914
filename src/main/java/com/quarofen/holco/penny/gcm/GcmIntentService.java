/*
 * Push intent service that passes false to its base class constructor.
 */
package com.quarofen.holco.penny.gcm;

import com.quarofen.pushnotifications.PushNotificationIntentService;

public class GcmIntentService extends PushNotificationIntentService
{
    public GcmIntentService()
    {
        super(false);
    }
}
