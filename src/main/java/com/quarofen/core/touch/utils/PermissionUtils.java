package com.quarofen.core.touch.utils;

import android.content.pm.PackageManager;

/**
 * Proxy for manifest permissions.
 */
public class PermissionUtils {
	
	/**
	 * Checks if a given permission is granted or not. These values should mirror the Android android.permissions package.
	 * @param permission The permission to be checked.
	 * @return Whether the permission has been granted or not.
	 */
	public static boolean hasPermission(String permission) {
		PackageManager packageManager = ContextUtils.getInstance().getApplicationContext().getPackageManager();
		
		// Checks whether this app's own package holds the permission. The argument must be the
		// full name, such as "android.permission.CAMERA".
		return packageManager.checkPermission(permission, ContextUtils.getInstance().getApplicationContext().getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}
}
