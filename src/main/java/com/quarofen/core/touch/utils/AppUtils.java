package com.quarofen.core.touch.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.quarofen.core.application.KMApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Facts about the running application and the OS it runs on, read through the application context
 */
public class AppUtils {

	/**
	 * @return The application package name, null before the application is created
	 */
	public static String getApplicationPackageName() {
		return KMApplication.getApplicationId();
	}

	/**
	 * @return The application label as shown to the user
	 */
	public static String getApplicationName() {
		Context context = ContextUtils.getInstance().getApplicationContext();
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * @return The manifest versionName
	 */
	public static String getApplicationVersionName() {
		return KMApplication.getApplicationVersion();
	}

	/**
	 * @return The manifest versionCode
	 */
	@SuppressWarnings("deprecation")
	public static int getApplicationVersionCode() {
		Context context = ContextUtils.getInstance().getApplicationContext();
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {

			// Do nothing and return 0
		}
		return versionCode;
	}

	/**
	 * User agent telling that requests come from this application, e.g.
	 * "com.example.app/1.0 (Android 5.0.1; Nexus 5)"
	 */
	public static String getApplicationUserAgent() {
		return getApplicationPackageName() + "/" + getApplicationVersionName()
				+ " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	/**
	 * @return The name of the running OS release as given in Build.VERSION_CODES, e.g. "LOLLIPOP",
	 *         or the build code name for a pre-release OS
	 */
	public static String getOsCodeName() {
		for (Field field : Build.VERSION_CODES.class.getFields()) {
			try {
				if (Modifier.isStatic(field.getModifiers()) && field.getInt(null) == Build.VERSION.SDK_INT)
					return field.getName();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return Build.VERSION.CODENAME;
	}

	/**
	 * @return The OS code name followed by the release, e.g. "LOLLIPOP 5.0.1"
	 */
	public static String getOsCodeNameWithVersion() {
		return getOsCodeName() + " " + Build.VERSION.RELEASE;
	}
}
