/*
 * Reads two user settings from the default SharedPreferences under public key constants, which the
 * tests also use to write them. Absent values give light mode and a disabled sleep timer.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

/** Reads what the app's settings write into the default SharedPreferences. */
public final class PrefUtils {

    public static final String KEY_DARK_MODE = "dark_mode";
    public static final String KEY_SLEEP_MINUTES = "sleep_minutes";

    public static boolean isDarkMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DARK_MODE, false);
    }

    /** Minutes until playback stops; 0 turns the sleep timer off. */
    public static int getSleepMinutes(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_SLEEP_MINUTES, 0);
    }
}
