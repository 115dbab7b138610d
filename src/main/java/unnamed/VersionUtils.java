/*
 * Tells whether the device runs API level 26 (Android 8.0) or later.
 */
package unnamed;

import android.os.Build;

public final class VersionUtils {

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
