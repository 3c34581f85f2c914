/*
 * Hands out int identifiers in sequence starting at 1, wrapping past 0x00FFFFFF, under one static
 * lock.
 */
package com.quarofen.core.utils;

import java.util.concurrent.atomic.AtomicInteger;

public class IdentifierGenerator {

	private static Object _sNextGeneratedIdLock = new Object();
	
	private static AtomicInteger _sNextGeneratedId = new AtomicInteger(1);
	
	public static int generateViewId() {
		
		synchronized (_sNextGeneratedIdLock) {
			
			int result = 0;
			do {
				result = _sNextGeneratedId.get();
				int newValue = result + 1;
				// After 0x00FFFFFF is returned the counter restarts at 1, so identifiers stay
				// positive but repeat.
				if (newValue > 0x00FFFFFF) newValue = 1;
				
				if (_sNextGeneratedId.compareAndSet(result, newValue)) {
					break;
				}
			} while (true);
			
			return result;
		}
	}
}
