package com.quarofen.core.touch.utils;

/**
 * An interceptor that allows a developer to run a custom block of code when the onPause method
 * of an activity is called.
 * <br><br>
 * <b>Per Lifecycle Method:</b> true If it intercepted the request.
 */
public interface OnPauseInterceptor {
    /**
     * If this pause sequence is to be intercepted.
     * @return True if this instance responds to pause.
     */
    boolean respondsToPause();

    /** 
     * Perform custom action upon activity being paused.
     */
    boolean onPause();
}
