/*
 * Fixed set of device platforms a device record can carry.
 */
package com.quarofen.services.drs.model;

public enum AppPlatform {
	IPHONE,
	IPAD,
	IPHONEOS_UNKNOWN,
	IPHONEOS_UNIVERSAL,
	ANDROID,
	WINDOWSPHONE
}
