package com.quarofen.core.application;

/**
 * An uncaught listener, triggered when some uncaught exception occures
 *
 */
public interface UncaughtExceptionListener {
	
	public void uncaughtException (Thread thread, Throwable ex);
	
}
