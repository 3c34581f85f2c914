/*
 * Pairs a notification callback with the activity that was current when it registered. Equality
 * and hash use both, so SimpleNotificationCenter's duplicate check in register treats one callback
 * registered from two activities as two observers, while notify uses the activity to choose which
 * callbacks run.
 */
package com.quarofen.core.notification;

import android.app.Activity;

import com.quarofen.core.CompletionHandler;

/**
 * Class that represents an observer used on the SimpleNotificationCenter.
 */
public class SimpleNotificationCenterObserver {

  private Activity _activity;
  private CompletionHandler<String> _callback;

  //-------------------------------------------------- PUBLIC METHODS ----------------------------------------------------------

  public Activity getActivity() {
    return _activity;
  }

  public void setActivity(Activity activity) {
    this._activity = activity;
  }

  public CompletionHandler<String> getCallback() {
    return _callback;
  }

  public void setCallback(CompletionHandler<String> callback) {
    this._callback = callback;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SimpleNotificationCenterObserver that = (SimpleNotificationCenterObserver) o;

    // Two null activities match, while a null and a non-null one do not; callbacks are compared
    // the same way on the next line.
    if (_activity != null ? !_activity.equals(that._activity) : that._activity != null) return false;
    return _callback != null ? _callback.equals(that._callback) : that._callback == null;

  }

  @Override
  public int hashCode() {
    // Combines the same two fields that equals compares, with null counting as 0, so equal
    // observers always share a hash.
    int result = _activity != null ? _activity.hashCode() : 0;
    result = 31 * result + (_callback != null ? _callback.hashCode() : 0);
    return result;
  }

}
