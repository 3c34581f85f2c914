/*
 * Bridge module contract; returning true makes each request create a fresh instance.
 */
package com.quarofen.web.bridge;

public interface WebCoreModule {
	
	public boolean allowMultipleInstances();
}
