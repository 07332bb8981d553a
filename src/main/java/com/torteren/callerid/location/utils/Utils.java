/*
 * Keeps a calling code as a digit string in the default shared preferences under a key the caller
 * chooses, so a pick outlives the activity.
 */
package com.torteren.callerid.location.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public class Utils {

    /**
     * The calling code saved under key, else the device locale's calling code (digits either way).
     */
    public static String getCountryCode(Context context, String key) {
        // E.g. locale country "DE" gives 49; a locale with no or an unknown country gives 0, so
        // "0" comes back when nothing is saved.
        int localeCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(Locale.getDefault().getCountry());
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, String.valueOf(localeCode));
    }

    public static void saveCountryCode(Context context, String key, String code) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, code).apply();
    }
}
