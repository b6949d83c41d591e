/*
 * Stores and reads strings in one private SharedPreferences file. Util.init must run first,
 * because every call reads Util.appContext.
 */
package galbeza.framework.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The module's saved values, on SharedPreferences.
 */
public class Preferences {
    private static final String NAME = "galbeza.framework";

    private static SharedPreferences preferences() {
        return Util.appContext.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void saveData(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    /**
     * Returns null for a key that was never saved.
     */
    public static String getData(String key) {
        return preferences().getString(key, null);
    }
}
