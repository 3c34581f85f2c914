/*
 * Creates threads for an executor, giving them minimum priority when the core count passed at
 * construction is two or fewer, and normal priority otherwise.
 */
package com.quarofen.core.touch.utils;

import java.util.concurrent.ThreadFactory;

public class QuarofenThreadFactory implements ThreadFactory {

    /**
     * Set once at construction and only compared with 2, so zero or negative counts also give
     * minimum priority.
     */
    private int _numberOfCores;

    public QuarofenThreadFactory(int numberOfCores) {
        _numberOfCores = numberOfCores;
    }

    @Override
    public Thread newThread(Runnable r) {

            Thread thread = new Thread(r);

            if ( _numberOfCores <= 2 ) {
                // If there are <= 2 cores give this thread lowest priority
                thread.setPriority(Thread.MIN_PRIORITY);
            } else {
                // Else use normal priority
                thread.setPriority(Thread.NORM_PRIORITY);
            }

            return thread;
    }
}
