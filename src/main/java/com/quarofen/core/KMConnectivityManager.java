/*
 * Polls the device's active network once a second on a Timer thread and keeps the last seen kind
 * of connectivity as WiFi, mobile data or none. A shared singleton holds that state. When a poll
 * finds a different kind than the stored one, it stores the new kind and posts
 * NETWORK_CHANGED_NOTICE through SimpleNotificationCenter, so observers hear only of changes.
 * getConnectivityState returns null until startConnectivityUpdates has run and a poll has matched
 * a state. Each poll asks ContextUtils' application context for the connectivity service, so that
 * context must be set first.
 */
package com.quarofen.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quarofen.core.notification.SimpleNotificationCenter;
import com.quarofen.core.touch.utils.ContextUtils;

import java.util.Timer;
import java.util.TimerTask;

public class KMConnectivityManager {

    public final static String NETWORK_CHANGED_NOTICE = "KM_NETWORK_CHANGED_NOTICE";

    private Timer _connectivityUpdateTimer;

    /**
     * Null until the first poll that lands in one of the three branches, so that first poll always
     * posts a notice.
     */
    private KMConnectivityState _currentState;
    public enum KMConnectivityState {
        WiFi,
        WWAN,
        NoConnectivity
    }

    private static KMConnectivityManager _instance;
    public static KMConnectivityManager getInstance() {

        if (_instance == null) {
            _instance = new KMConnectivityManager();
        }

        return _instance;
    }

    private TimerTask connectivityUpdate = new TimerTask() {
        @Override
        public void run() {
            ConnectivityManager cm = (ConnectivityManager) ContextUtils.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork == null) {
                if (_currentState != KMConnectivityState.NoConnectivity) {
                    _currentState = KMConnectivityState.NoConnectivity;
                    SimpleNotificationCenter.getInstance().notify(KMConnectivityManager.NETWORK_CHANGED_NOTICE, true);
                }
            } else {

                // Connection state is checked before type; a connected network of any other type
                // leaves the state unchanged.
                if (!activeNetwork.isConnected()) {

                    if (_currentState != KMConnectivityState.NoConnectivity) {
                        _currentState = KMConnectivityState.NoConnectivity;
                        SimpleNotificationCenter.getInstance().notify(KMConnectivityManager.NETWORK_CHANGED_NOTICE, true);
                    }

                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {

                    if (_currentState != KMConnectivityState.WiFi) {
                        _currentState = KMConnectivityState.WiFi;
                        SimpleNotificationCenter.getInstance().notify(KMConnectivityManager.NETWORK_CHANGED_NOTICE, true);
                    }

                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {

                    if (_currentState != KMConnectivityState.WWAN) {
                        _currentState = KMConnectivityState.WWAN;
                        SimpleNotificationCenter.getInstance().notify(KMConnectivityManager.NETWORK_CHANGED_NOTICE, true);
                    }
                }
            }
        }
    };

    public void startConnectivityUpdates() {

        if (_connectivityUpdateTimer == null) {

            _connectivityUpdateTimer = new Timer();
            // The first poll comes after one second, then one every second. The null check keeps a
            // second call from starting another timer, which matters because the single TimerTask
            // can be scheduled only once.
            _connectivityUpdateTimer.scheduleAtFixedRate(connectivityUpdate, 1000, 1000);
        }
    }

    public KMConnectivityState getConnectivityState() {
        return _currentState;
    }
}
