package com.quarofen.core.notification;

import android.app.Activity;

import com.quarofen.core.CompletionHandler;
import com.quarofen.core.touch.utils.ContextUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Class to perform the register, notifications and other simple operations on objects to communicate with each other.
 */
public class SimpleNotificationCenter {

  /**
   * This one lock guards every mutation and iteration of the map and of its queues.
   */
  private Object _observersLock = new Object();

  private ConcurrentHashMap<String, ConcurrentLinkedQueue<SimpleNotificationCenterObserver>> _observers;  //Key: Notification name. Object: Notification Observers.

  private static SimpleNotificationCenter _instance;
  private static Object _instanceLock = new Object();

  public SimpleNotificationCenter() {
    _observers = new ConcurrentHashMap<String, ConcurrentLinkedQueue<SimpleNotificationCenterObserver>>();
  }

  //----------------------------------------------------- PUBLIC METHODS -------------------------------------------------------

  /**
   * Get the shared instance of the SimpleNotificationCenter.
   *
   * @return An instance of the SimpleNotificationCenter.
   */
  public static SimpleNotificationCenter getInstance() {
    // Creation happens under the lock, so concurrent first calls share one instance. The public
    // constructor still allows separate instances.
    synchronized (_instanceLock) {
      if (_instance == null) {
        _instance = new SimpleNotificationCenter();
      }
    }

    return _instance;
  }

  /**
   * Register a new observer to the specified by parameter notification.
   *
   * @param observer Object that will receive the notification.
   * @param notificationName String with the notification name.
   */
  public void register(CompletionHandler<String> observer, String notificationName) {
    // An observer is identified by its activity and its callback together. The same callback
    // registered from two activities gives two entries, while a repeat from the same activity is
    // ignored.
    synchronized (_observersLock) {
      //Add the queue if it does not exist:
      if (_observers.containsKey(notificationName) == false) {
        ConcurrentLinkedQueue<SimpleNotificationCenterObserver> completionHandlerQueue = new ConcurrentLinkedQueue<SimpleNotificationCenterObserver>();

        _observers.put(notificationName, completionHandlerQueue);
      }

      // Now add the observer:
      SimpleNotificationCenterObserver newObserverObject = new SimpleNotificationCenterObserver();

      // Keep the local activity, this way we won't have observers alive on incorrect Activities:
      newObserverObject.setActivity(ContextUtils.getInstance().getCurrentActivity());
      newObserverObject.setCallback(observer);

      // contains relies on SimpleNotificationCenterObserver.equals.
      if (_observers.get(notificationName).contains(newObserverObject) == false) {
        _observers.get(notificationName).add(newObserverObject);
      }
    }
  }

  /**
   * Unregister an observer from the specified by parameter notification.
   *
   * @param observer Object that should not receive anymore the notification with the specified name.
   * @param notificationName String with the notification name.
   */
  public void unregister(CompletionHandler<String> observer, String notificationName) {
    synchronized (_observersLock) {
      // Remove the observers for that notification name if exist:
      if (_observers.containsKey(notificationName)) {
        ConcurrentLinkedQueue<SimpleNotificationCenterObserver> observersForNotification = _observers.get(notificationName);

        // Removing while iterating is allowed because the iterator of ConcurrentLinkedQueue is
        // weakly consistent and never throws ConcurrentModificationException. Matching entries
        // from every activity are removed, and the queue stays in the map even when it becomes
        // empty.
        for (SimpleNotificationCenterObserver registeredObserver : observersForNotification) {
          if (registeredObserver.getCallback() != null && registeredObserver.getCallback().equals(observer)) {
            observersForNotification.remove(registeredObserver);
          }
        }

        _observers.put(notificationName, observersForNotification);
      }
    }
  }

  /**
   * Notify to the observers of the specified by parameter notification that the event has occurred.
   *
   * @param notificationName String with the notification name.
   */
  public void notify(String notificationName) {
    notify(notificationName, false);
  }

  /**
   * Notify to the observers of the specified by parameter notification that the event has occurred.
   *
   * @param notificationName String with the notification name.
   * @param ignoreActivityOrigin   Whether to execute the notification to observers that were subscribed from another Activity than the current one.
   */
  public void notify(String notificationName, boolean ignoreActivityOrigin) {
    // By default only observers registered from the current activity are notified.
    Activity currentActivity = ContextUtils.getInstance().getCurrentActivity();
    notify(notificationName, currentActivity, ignoreActivityOrigin);
  }

  /**
   * Notify to the observers of the specified by parameter notification that the event has occurred.
   *
   * @param notificationName String with the notification name.
   * @param activity   Activity that observers must have been subscribed from to be notified.
   */
  public void notify(String notificationName, Activity activity) {
    notify(notificationName, activity, false);
  }

  /**
   * Notify to the observers of the specified by parameter notification that the event has occurred.
   *
   * @param notificationName String with the notification name.
   * @param activity   Activity that observers must have been subscribed from to be notified.
   * @param ignoreActivityOrigin   Whether to execute the notification to observers that were subscribed from another Activity than the one specified.
   */
  public void notify(String notificationName, Activity activity, boolean ignoreActivityOrigin) {
    // Callbacks run while the lock is held. A callback on this thread may register or unregister
    // because the monitor is reentrant, but other threads block until all callbacks finish.
    synchronized (_observersLock) {
      if (_observers.containsKey(notificationName) == true) {
        for (SimpleNotificationCenterObserver observer : _observers.get(notificationName)) {
          if (observer == null) {
            continue;
          }

          // An observer registered while there was no current activity has no activity and is
          // always notified.
          if (observer.getActivity() != null) {
            // A null activity argument matches no observer that has an activity, unless
            // ignoreActivityOrigin is set.
            if (ignoreActivityOrigin || observer.getActivity().equals(activity)) {
              // Run it if the activity is the same.
              observer.getCallback().onCompletion(notificationName, null);
            }
          } else {
            // If there is no activity associated to the observer then always run:
            observer.getCallback().onCompletion(notificationName, null);
          }
        }
      }
    }
  }

  /**
   * Clear all the data and registered notifications associated to this class.
   */
  public void clear() {
    // Removes the observers of every notification and every activity.
    synchronized (_observersLock) {
      _observers.clear();
    }
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
  }

}
