/*
 * Keeps the search history as one JSON string under a single key of the default shared
 * preferences; callers parse and build that JSON themselves.
 */
package com.torteren.callerid.location.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class PrefUtils {

    private static final String SEARCH_CONTACT_INFO = "search_contact_info";

    /**
     * The saved search history as JSON, or "" when none is saved.
     */
    public static String getSearchContactInfo(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SEARCH_CONTACT_INFO, "");
    }

    public static void setSearchContactInfo(Context context, String json) {
        // apply() writes to disk later, but a read right after already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SEARCH_CONTACT_INFO, json).apply();
    }
}
