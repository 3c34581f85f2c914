/*
 * Process-wide singleton that maps module names to weakly held modules, so registering a module
 * does not keep it in memory.
 */
package com.quarofen.web.bridge;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class WCModuleStorage {
	
	private static WCModuleStorage _defaultStorage;
	
	public static WCModuleStorage getDefaultStorage(){
		if(_defaultStorage == null){
			_defaultStorage = new WCModuleStorage();
		}
		
		return _defaultStorage;
	}
	
	
	/**
	 * An entry stays after its module is collected, so hasModule can be true while getModule
	 * returns null.
	 */
	private Map<String, WeakReference<WebCoreModule>> _modules;
	
	private WCModuleStorage(){
		_modules = new HashMap<>();
	}

	public void addModule(WebCoreModule module, String name){
		//Weak reference so we don't keep the module in memory for nothing
		_modules.put(name, new WeakReference<WebCoreModule>(module));
	}
	
	public boolean hasModule(String name){
		return _modules.containsKey(name);
	}
	
	public WebCoreModule getModule(String name){
		// For an unregistered name this throws NullPointerException, so call hasModule first.
		return _modules.get(name).get();
	}
}
