package com.quarofen.core.touch.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers that read device identity, installed apps and network addresses through the
 * ContextUtils contexts.
 */
public class DeviceUtils {

    /**
     * If the device screen size is equal to or greater than 7 inches,
     * it is consider tablet
     */
    public static final double MIN_TABLET_SCREEN_SIZE_IN_INCHES = 7;

    /**
     * Brand + Device Model
     *
     * @return A Human-readable string including the hardware with a friendly format
     */
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The startsWith check is case-sensitive. With manufacturer "Acme", model "Acme X1" gives
        // "Acme X1" and model "X1" also gives "Acme X1". capitalize only upper-cases the first
        // character.
        return model.startsWith(manufacturer) ? StringUtils.capitalize(model) : StringUtils.capitalize(manufacturer) + " " + model;
    }

    /**
     * Generate an id from the device properties - IMEI - Wifi MAC - Bluetooth MAC - Serial,
     * joined with '#' and encoded as Base64.
     *
     * @return String based on the hardware serializable properties
     */
    public static String getUniqueDevicePropertiesId() {

        String imei                 = getImeiOrMeid();
        String wifiMac              = getWifiMacAddress();
        String bluetoothMacAddress  = getBluetoothMacAddress();
        String serialNumber         = Build.SERIAL;
        String androidId            = Settings.Secure.getString(ContextUtils.getInstance().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Null parts are joined as the text "null". Changing the order or the separator changes
        // every generated id.
        String deviceId             = imei + "#" + wifiMac + "#" + bluetoothMacAddress + "#" + serialNumber + "#" + androidId;

        return Base64.encodeToString(deviceId.getBytes(), android.util.Base64.NO_WRAP);
    }

    /**
     * Retrieve the IMEI or MEID of the current Telephony Device
     *
     * @return IMEI or MEID number (int this order depending the telephony device type) or device id depending on the android version the app is installed on
     */
    public static String getImeiOrMeid() {
        // Requires the application context. Reading the device id needs the phone state
        // permission.
        TelephonyManager telephonyMgr = (TelephonyManager) ContextUtils.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyMgr == null ? null : telephonyMgr.getDeviceId();
    }

    /**
     * Get the MAC address of the current wifi network interface.
     * From marshmallow on, the Android ID is returned instead.
     *
     * @return MAC address
     */
    public static String getWifiMacAddress() {
        String wifiMac = null;
        Context context = ContextUtils.getInstance().getApplicationContext();
        // Without an application context the result is null.
        if (context != null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {   //If the build version is marshmallow+
                // On Marshmallow and later the secure Android ID setting is returned, not a MAC
                // address.
                ContentResolver resolver = context.getContentResolver();
                if (resolver != null)
                    wifiMac = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
            } else {

                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                if (wifiManager != null) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null)
                        wifiMac = wifiInfo.getMacAddress();
                }
            }

        return wifiMac;
    }

    /**
     * Get the Bluetooth Mac Address. From marshmallow on,
     * the Android ID is returned instead
     *
     * @return Bluetooth MAC address
     */
    public static String getBluetoothMacAddress() {
        String bluetoothMac = null;

        // On Marshmallow and later the secure Android ID setting is returned. Earlier versions
        // need the Bluetooth permission, and return null without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = ContextUtils.getInstance().getApplicationContext();
            if (context != null) {
                ContentResolver resolver = context.getContentResolver();
                if (resolver != null)
                    bluetoothMac = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
            }
        } else if (PermissionUtils.hasPermission(Manifest.permission.BLUETOOTH)) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null)
                bluetoothMac = bluetoothAdapter.getAddress();
        }

        return bluetoothMac;
    }

    /**
     * Retrieve a list of all launchable third party apps
     *
     * @return a set of PackageInfo with the installed apps
     */
    public static Set<PackageInfo> getInstalledApps() {

        PackageManager packageManager       = ContextUtils.getInstance().getApplicationContext().getPackageManager();
        List<PackageInfo> installedPackages = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
        Set<PackageInfo> filteredPackages   = new HashSet<PackageInfo>();
        Drawable defaultActivityIcon        = packageManager.getDefaultActivityIcon();

        for(PackageInfo packageInfo : installedPackages) {

            // The app's own package is excluded.
            if(ContextUtils.getInstance().getApplicationContext().getPackageName().equals(packageInfo.packageName))
                continue;

            try {
                //If the package has attached an activity to call on launch will be supported; otherwise not.
                Intent intentOfStartActivity = packageManager.getLaunchIntentForPackage(packageInfo.packageName);
                // Packages without a launch intent have no entry point and are left out.
                if(intentOfStartActivity != null) {
                    Drawable icon = packageManager.getActivityIcon(intentOfStartActivity);
                    // Apps showing only the default activity icon are left out as well.
                    if(icon != null && !defaultActivityIcon.equals(icon))
                        filteredPackages.add(packageInfo);
                }
            } catch (PackageManager.NameNotFoundException e) {
                //skip unnecessary exception
            }
        }

        return filteredPackages;
    }

    /**
     * Retrive the screen size depending inyo the scren resolution.
     * If the screen size is greater or equals to 7 nch that is a bigger screen
     * a certain size, the device will be considered as tablet
     *
     * @return true if the device currently running the app is tablet-ish
     */
    public static boolean isTabletDevice() {

        double screenInches = DisplayUtils.getScreenSizeInInches();
        int heightInPixels  = DisplayUtils.getDisplayHeight();
        int widthInPixels   = DisplayUtils.getDisplayWidth();

        // Both orientations are accepted. For example, an 8-inch screen with a 1920 height and
        // 1200 width passes the second branch. The height used here already excludes the status
        // bar.
        if(screenInches >= MIN_TABLET_SCREEN_SIZE_IN_INCHES && ((heightInPixels >= 760 && widthInPixels >= 1020)
                || (heightInPixels >= 1020 && widthInPixels >= 760)))
            return true;

        return false;

    }

    /**
     * First non-loopback address of the network interfaces
     *
     * @param wantIPv4 true for an IPv4 address, false for an upper-cased IPv6 address without zone
     * @return The address, or an empty string if none found
     */
    public static String getIpAddress(boolean wantIPv4) {
        try {
            // Addresses are taken in the order the interfaces enumerate, so the first match wins.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // Any address text without a colon counts as IPv4.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (wantIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (! isIPv4) {
                                int delim = sAddr.indexOf('%');
                                // The zone suffix after '%' is dropped, so "fe80::1%wlan0" gives
                                // "FE80::1".
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) { } // exceptions are ignored
        // No matching address, or any exception along the way, yields an empty string rather than
        // null.
        return "";
    }
}
