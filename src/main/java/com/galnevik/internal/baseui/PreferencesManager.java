/*
 * Reads selected shared-preference values in a background loader and resolves the app's default
 * preferences file. load packs a file name and key list into arguments, PreferencesLoader reads
 * all stored values and copies the requested ones into a result Bundle by type, and
 * getDefaultSharedPreferences maps an empty name to the package's default file.
 */
package com.galnevik.internal.baseui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@SuppressWarnings("unused")
@Keep
@KeepPublicProtectedClassMembers
public class PreferencesManager {
    private static final boolean LOG_DEBUG = false;
    private static final String TAG = "PreferencesManager";
    private static final Locale LOG_LOCALE = Locale.ENGLISH;

    /**
     * Simple class names of stored values, matched in loadInBackground to choose the Bundle
     * setter.
     */
    private static final String BOOLEAN = "Boolean";
    private static final String INTEGER = "Integer";
    private static final String HASHSET = "HashSet";
    private static final String STRING = "String";
    private static final String LONG = "Long";
    private static final String FLOAT = "Float";

    PreferencesManager() {}

    /**
     * Without a DisposableLoaders instance nothing is loaded.
     */
    static void load(DisposableLoaders loaders, int id, String name, String[] keys) {
        Bundle args = new Bundle();
        args.putString(PreferencesLoader.BUNDLE_PREFS, name);
        args.putStringArray(PreferencesLoader.BUNDLE_KEYS, keys);

        if (loaders != null) loaders.load(id, PreferencesLoader.class, args);
    }
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return getDefaultSharedPreferences(context, null);
    }
    public static SharedPreferences getDefaultSharedPreferences(Context context, String name) {
        // An empty or null name opens packageName + "_preferences" in private mode, the file
        // android.preference.PreferenceManager uses as its default, so both see the same values.
        return context.getSharedPreferences(TextUtils.isEmpty(name) ? context.getPackageName() + "_preferences" : name, Context.MODE_PRIVATE);
    }
    /**
     * Result holds one entry per requested key that has a stored value of a known type; missing
     * keys are left out.
     */
    @Keep
    @KeepPublicProtectedClassMembers
    public static class PreferencesLoader extends DisposableLoaders.BundleLoader {
        public static final String BUNDLE_PREFS = "name";
        public static final String BUNDLE_KEYS = "keys";

        @SuppressWarnings("unused")
        public PreferencesLoader(Context context, Bundle arguments) {
            super(context, arguments);
        }
        @Override
        protected Bundle loadInBackground(Bundle arguments) {
            String[] prefsKeys = arguments.getStringArray(BUNDLE_KEYS);
            Bundle result = new Bundle();

            SharedPreferences mSharedPreferences = getDefaultSharedPreferences(getContext(), arguments.getString(BUNDLE_PREFS));
            Map<String,?> preferences = mSharedPreferences.getAll();
            Object value;

            // A null or empty key list yields an empty Bundle.
            if ((prefsKeys == null) || (prefsKeys.length == 0) ) return result;

            for (String key : prefsKeys) {
                value = preferences.get(key);
                if (value == null) continue;

                // Values whose class name matches no case are skipped silently; sets only match
                // when their class is exactly HashSet.
                switch (value.getClass().getSimpleName()) {
                    case INTEGER:
                        result.putInt(key, (Integer) value);
                        break;
                    case BOOLEAN:
                        result.putBoolean(key, (Boolean) value);
                        break;
                    case STRING:
                        result.putString(key, (String) value);
                        break;
                    case LONG:
                        result.putLong(key, (Long) value);
                        break;
                    case FLOAT:
                        result.putFloat(key, (Float) value);
                        break;
                    // Sets come back as String arrays, so callers read them with getStringArray.
                    case HASHSET:
                        HashSet<String> set = (HashSet<String>) value;
                        result.putStringArray(key, set.toArray(new String[set.size()]));
                        break;
                }
            }

            return result;
        }
    }
}
