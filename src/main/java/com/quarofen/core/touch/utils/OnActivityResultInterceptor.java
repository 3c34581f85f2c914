package com.quarofen.core.touch.utils;

import android.content.Intent;

/**
 * An interceptor that allows the developer to react when onActivityResult() is invoked.
 * <br><br>
 * <b>Per Lifecycle Method:</b> true If it intercepted the request.
 */
public interface OnActivityResultInterceptor {
    /**
     * Whether this instance processes results for the given request code.
     * 
     * @param requestCode The request code of the result.
     * @return True if this instance responds to the request code.
     */
    boolean respondsToRequestCode(int requestCode);

    /**
     * Perform custom action upon an activity result.
     * @param requestCode The request code intercepting.
     * @param resultCode The original resultCode supplied to the parent activities onActivityResult()
     * @param data The original data supplied to the parent activities onActivityResult()
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
