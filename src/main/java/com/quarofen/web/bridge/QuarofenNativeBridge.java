package com.quarofen.web.bridge;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.quarofen.core.touch.utils.JSONUtils;
import com.quarofen.core.touch.utils.MethodUtils;
import com.quarofen.web.webview.WCWebView;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class QuarofenNativeBridge {

	private static final String NATIVE_BRIDGE_SCHEME = "knb";
	
	
	private static QuarofenNativeBridge _instance;
	
	private static Map<String, WebCoreModule> _activeModules;
	
	public static QuarofenNativeBridge getInstance(){
		if(_instance == null){
			_instance = new QuarofenNativeBridge();
		}
		
		return _instance;
	}
	
	private QuarofenNativeBridge(){
		_activeModules = new HashMap<>();
	}
	
	
	public static boolean canHandleRequest(Uri request){
		return StringUtils.equals(NATIVE_BRIDGE_SCHEME, request.getScheme());
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getActiveModuleOfType(Class<T> moduleType){
		
		String moduleTypeName = moduleType.getName();
		
		return (T) _activeModules.get(moduleTypeName);
	}
	
	public void setActiveModuleForType(WebCoreModule module, Class<?> moduleType){
		String moduleTypeName = moduleType.getName();
		
		_activeModules.put(moduleTypeName, module);
	}
	
	public void handleRequest(Uri request, WCWebView webView){
		
		try {
			
			// Create a json object from the request url
			String requestJsonString = URLDecoder.decode(request.toString().replace(NATIVE_BRIDGE_SCHEME + "://", ""), "UTF-8");
			JSONObject requestJson = new JSONObject(requestJsonString);
			
			// Get necessary information to process the request
			String module = requestJson.getString("module");
			String[] moduleNameParts = module.split("\\.");
			String moduleName = moduleNameParts[moduleNameParts.length - 1];
			String method = requestJson.getString("method");
			List<Object> arguments = new ArrayList<>();
			
			// retrieve list arguments
			if(requestJson.has("args")){
				JSONArray argumentsJson = requestJson.getJSONArray("args");
				arguments = JSONUtils.toList(argumentsJson);
			}
			
			WebCoreModule moduleInstance = null;
			
			// We found the module in the module list of the webview
			if(webView.getModules().containsKey(moduleName)){
				moduleInstance = webView.getModules().get(moduleName);
			}
			// We found the module in the global module storage
			else if(WCModuleStorage.getDefaultStorage().hasModule(moduleName)){
				moduleInstance =  WCModuleStorage.getDefaultStorage().getModule(moduleName);
			}
			// If module is not found somewhere, create one
			else{
				Class<? extends WebCoreModule> clazz = null;
				
				try {
					// Only classes implementing WebCoreModule may be instantiated from a request
					clazz  = Class.forName(module).asSubclass(WebCoreModule.class);
				} catch (ClassNotFoundException e) {
					Log.e("QuarofenNativeBridge", "Class " + module + " could not be found");
				}
				
				// Something went wrong, we didn't found the class
				if(clazz == null){
					return;
				}
				
				// Check if the web core module instance is already instancied
				if(_activeModules.containsKey(module)){
					moduleInstance = _activeModules.get(module);
					
					if(moduleInstance.allowMultipleInstances()){
						moduleInstance = null;
					}
				}
				
				if(moduleInstance == null){
					moduleInstance = clazz.newInstance();
					_activeModules.put(module, moduleInstance);
				}
			}
			
			Method methodToBeUsed = MethodUtils.getMethodByName(moduleInstance.getClass(), method, arguments.size(), true);
			
			if(methodToBeUsed == null){
				Log.e("QuarofenNativeBridge", method + " not found in " + module);
				return;
			}
			
			Class<?>[] argumentTypes = methodToBeUsed.getParameterTypes();
			
			// Pass the web view as trailing argument when the method expects one more parameter for it
			if(argumentTypes.length > arguments.size() && argumentTypes.length > 0){
				if(argumentTypes[argumentTypes.length - 1].equals(WebView.class)
						|| argumentTypes[argumentTypes.length - 1].equals(WCWebView.class)
						|| argumentTypes[argumentTypes.length - 1].equals(Object.class)){
					
					arguments.add(webView);
				}
			}
			
			MethodUtils.invokeOnMainThread(methodToBeUsed, moduleInstance, arguments);
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		finally{
			webView.call("window.QuarofenJs.NativeBridge.finalizeCommunication");
		}
	}
}
