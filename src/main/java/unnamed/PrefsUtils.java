/*
 * Thin wrappers over one private SharedPreferences file named by PREFERENCES. Each put commits one
 * key synchronously, and each get returns defValue when the key is missing. The int getter throws
 * if the key holds another type.
 */
package unnamed;

import android.content.Context;

public final class PrefsUtils {
    public static final String PREFERENCES = "dy_ad_config";

    public static void put(Context context, String key, int value) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    public static void put(Context context, String key, String value) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static void put(Context context, String key, boolean value) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    public static int get(Context context, String key, int defValue) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static String get(Context context, String key, String defValue) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
