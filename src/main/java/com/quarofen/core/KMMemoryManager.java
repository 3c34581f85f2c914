/*
 * Samples heap use every half second on a Timer thread. Above 90 percent of the maximum heap it
 * posts CRITICAL_NOTICE through SimpleNotificationCenter, and above 80 percent it posts
 * WARNING_NOTICE. Pausing cancels both the timer and its task and drops them. Starting or resuming
 * builds a fresh task and timer whenever none exists, so pause and resume can alternate any number
 * of times.
 */
package com.quarofen.core;

import android.util.Log;

import com.quarofen.core.notification.SimpleNotificationCenter;
import com.quarofen.core.utils.DateUtils;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class KMMemoryManager {

    public final static String CRITICAL_NOTICE = "MEMORY_MANAGER_CRITICAL";
    public final static String WARNING_NOTICE = "MEMORY_MANAGER_WARNING";

    private final static int MB_IN_BYTES = 1048576;
    private final static int WARNING_PERCENTAGE = 80;
    private final static int CRITICAL_PERCENTAGE = 90;

    private Timer _memoryUpdateTimer;
    private TimerTask memoryUpdate;
    private Calendar _lastWarning = Calendar.getInstance();

    private static KMMemoryManager _instance;
    public static KMMemoryManager getInstance() {

        if (_instance == null) {
            _instance = new KMMemoryManager();
        }

        return _instance;
    }

    private  void createMemoryUpdateTask(){
        memoryUpdate= new TimerTask() {
            @Override
            public void run() {


                // This is used megabytes over maximum megabytes, as a percentage, with total and
                // free each rounded down to whole megabytes first. Example: total 64 MB, free 16
                // MB and max 128 MB give (64 - 16) / 128 * 100 = 37.5.
                double perc = (Runtime.getRuntime().totalMemory() / MB_IN_BYTES - Runtime.getRuntime().freeMemory() / MB_IN_BYTES) / (Runtime.getRuntime().maxMemory() / (double) MB_IN_BYTES) * 100.0d;

                // Critical is tested first, so 95 posts only the critical notice and 85 only the
                // warning. Both branches test and reset the same _lastWarning stamp, so one notice
                // gates the next of either kind.
                if(perc > CRITICAL_PERCENTAGE && DateUtils.differenceWithCurrentDateMoreThanTimeInterval(_lastWarning, 5)){
                    Log.i(getClass().getName(),"MEMORY CRITICAL " + perc);
                    _lastWarning = Calendar.getInstance();
                    SimpleNotificationCenter.getInstance().notify(CRITICAL_NOTICE,true);
                }else if(perc > WARNING_PERCENTAGE && DateUtils.differenceWithCurrentDateMoreThanTimeInterval(_lastWarning,5)){
                    Log.i(getClass().getName(),"MEMORY WARNING " + perc);
                    _lastWarning = Calendar.getInstance();
                    SimpleNotificationCenter.getInstance().notify(WARNING_NOTICE, true);
                }
            }
        };
    }

    public void startMemoryUpdates(){

        if(memoryUpdate == null){
            createMemoryUpdateTask();
        }

        if (_memoryUpdateTimer == null) {
            _memoryUpdateTimer = new Timer();
            _memoryUpdateTimer.scheduleAtFixedRate(memoryUpdate, 500, 500);
        }
    }

    public void resumeMemoryUpdates(){

        if(memoryUpdate == null){
            createMemoryUpdateTask();
        }

        if (_memoryUpdateTimer == null) {
            _memoryUpdateTimer = new Timer();
            _memoryUpdateTimer.scheduleAtFixedRate(memoryUpdate, 500, 500);
        }
    }

    public void pauseMemoryUpdates(){
        if(_memoryUpdateTimer != null) {
            // A cancelled Timer or TimerTask cannot be scheduled again, so both are dropped here
            // for the next start or resume to rebuild.
            _memoryUpdateTimer.cancel();
            _memoryUpdateTimer = null;
            memoryUpdate.cancel();
            memoryUpdate = null;
        }
    }

}
