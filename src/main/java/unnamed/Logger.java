/*
 * Forwards debug messages to Android's Log under the given tag.
 */
package unnamed;

import android.util.Log;

public final class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
