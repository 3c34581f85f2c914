/*
 * Push registration handler that takes its sender id from the build configuration and leaves
 * registration to the base class.
 */
package com.quarofen.holco.penny.gcm;

import com.quarofen.holco.penny.build.PennyBuildManager;
import com.quarofen.pushnotifications.PushNotificationRegistrationHandler;

public class GcmRegistrationHandler extends PushNotificationRegistrationHandler
{
    @Override
    public String getSenderId()
    {
        // Returns null if the build manager's project identifier was never set.
        return PennyBuildManager.getDefaultManager().getGcmProjectIdentifier();
    }

    @Override
    public void register(String registrationId)
    {
        super.register(registrationId);
    }

    @Override
    public void unregister()
    {
        super.unregister();
    }

}
