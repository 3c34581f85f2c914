package com.quarofen.core.touch.utils;

/**
 * An interceptor that allows a developer to run a custom block of code when the onStop method
 * of an activity is called.
 * <br><br>
 * <b>Per Lifecycle Method:</b> true If it intercepted the request.
 */
public interface OnStopInterceptor {
    /**
     * If this stop sequence is to be intercepted.
     * @return True if this instance responds to stop.
     */
    boolean respondsToStop();

    /**
     * Perform custom action upon activity being on stop.
     * @return True if intercepted.
     */
    boolean onStop();
}
