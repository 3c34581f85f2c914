package com.quarofen.core.touch.utils;

/**
 * An interceptor that allows the developer to react when onBackPressed() is invoked.
 * <br><br>
 * <b>Per Lifecycle Method:</b> true If it intercepted the request.
 */
public interface OnBackButtonInterceptor {
    /**
     * Whether the back button press is to be intercepted by this instance.
     * 
     * @return True if this instance responds to the back button.
     */
    boolean respondsToBackButton();

    /**
     * Perform custom action upon the back button being pressed.
     * 
     * @return True if you handle back button.
     */
    boolean onBackButtonPressed();
}
