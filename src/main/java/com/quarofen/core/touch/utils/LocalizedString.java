package com.quarofen.core.touch.utils;

public class LocalizedString {

    /**
     * Retrieve the localized string for a given ID from the strings resource
     * @param id The string ID
     * @return The localized string value
     */
    public static String get(int id) {
        // Throws Resources.NotFoundException for an unknown id.
        return ContextUtils.getInstance().getApplicationContext().getResources().getString(id);
    }
}
