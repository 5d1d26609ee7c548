package com.galnevik.baseui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/**
 * Provides conveniently methods for various actions with preferences
 */
@SuppressWarnings("WeakerAccess")
public class PreferencesManager {
    private static final boolean LOG_DEBUG = false;
    private static final String TAG = "PreferencesManager";
    private static final Locale LOG_LOCALE = Locale.ENGLISH;

    private static final String STRING = "String";
    private static final String INTEGER = "Integer";
    private static final String LONG = "Long";
    private static final String FLOAT = "Float";
    private static final String BOOLEAN = "Boolean";
    private static final String HASHSET = "HashSet";

    PreferencesManager() {}

    /**
     * With null loaders no load is started.
     */
    static void load(DisposableLoaders loaders, int requestCode, String prefName, String[] keys) {
        Bundle inArgs = new Bundle();
        inArgs.putString(PreferencesLoader.BUNDLE_PREFS, prefName);
        inArgs.putStringArray(PreferencesLoader.BUNDLE_KEYS, keys);

        if (loaders != null) {
            loaders.load(requestCode, PreferencesLoader.class, inArgs);
        }
    }

    /**
     * Return app preferences in exist.
     * <p>
     * Name of these preferences document is package name plus "_preferences".
     *
     * @param context Context
     * @return Instance of app preferences
     */
    public static SharedPreferences getDefaultSharedPreferences(final Context context) {
        return getDefaultSharedPreferences(context, null);
    }

    /**
     * Return app preferences with custom name.
     *
     * @param context Context
     * @param prefName Name of preferences, must be valid name of document
     * @return Instance of app preferences
     */
    public static SharedPreferences getDefaultSharedPreferences(final Context context, final String prefName){
        // A null or empty name selects the package-name "_preferences" file, opened in
        // MODE_PRIVATE.
        String name = TextUtils.isEmpty(prefName) ? context.getPackageName() + "_preferences" : prefName;
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Loader for obtain preferences data from local preferences document
     */
    public static class PreferencesLoader extends DisposableLoaders.BundleLoader {
        public static final String BUNDLE_PREFS = "name";
        public static final String BUNDLE_KEYS = "keys";

        /**
         * Constructor of loader
         *
         * @param context Application context
         * @param args Arguments
         */
        public PreferencesLoader(Context context, Bundle args) {
            super(context, args);
        }

        @Override
        protected Bundle loadInBackground(Bundle args) {
            String[] keys = args.getStringArray(BUNDLE_KEYS);

            Bundle result = new Bundle();

            SharedPreferences pref = getDefaultSharedPreferences(getContext(),args.getString(BUNDLE_PREFS));
            Map<String, ?> allPrefs = pref.getAll();

            // Null or empty keys give an empty bundle, even though getAll has already run.
            if (keys == null || keys.length == 0) {
                return result;
            }

            for (String key : keys) {
                Object object = allPrefs.get(key);
                // Keys absent from preferences are left out of the result, so readers get null or
                // their own default.
                if (object == null) {
                    continue;
                }

                switch (object.getClass().getSimpleName()) {
                    // Matched by exact simple class name. A subclass or any other Set
                    // implementation falls through the switch and is left out.
                    case STRING:
                        result.putString(key, (String) object);
                        break;
                    case INTEGER:
                        result.putInt(key, (Integer) object);
                        break;
                    case LONG:
                        result.putLong(key, (Long) object);
                        break;
                    case FLOAT:
                        result.putFloat(key, (Float) object);
                        break;
                    case BOOLEAN:
                        result.putBoolean(key, (Boolean) object);
                        break;
                    case HASHSET: //we need to convert it to a string array, since a bundle can't hold a set.
                        @SuppressWarnings("unchecked") HashSet<String> set = (HashSet<String>) object;
                        result.putStringArray(key, set.toArray(new String[set.size()]));
                        break;
                }
            }

            return result;
        }
    }
}
