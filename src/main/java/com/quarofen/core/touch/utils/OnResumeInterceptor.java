package com.quarofen.core.touch.utils;

/**
 * An interceptor that allows a developer to run a custom block of code when the onResume method
 * of an activity is called.
 * <br><br>
 * <b>Per Lifecycle Method:</b> true If it intercepted the request.
 */
public interface OnResumeInterceptor {
    /**
     * If this resume sequence is to be intercepted.
     * @return True if this instance responds to resume.
     */
    boolean respondsToResume();

    /** 
     * Perform custom action upon activity being resumed.
     * @return True if intercepted.
     */
    boolean onResume();
}
