/*
 * Wraps the application context to read build-time resources and the app-specific external folder
 * used for recordings; getInstance builds a new, stateless wrapper on every call.
 */
package unnamed;

import android.content.Context;

import com.jaltara.radiow.R;

import java.io.File;

/** The app's build-time settings from res/values/config.xml, and its record folder. */
public final class AppSettings {

    private final Context context;

    private AppSettings(Context context) {
        this.context = context;
    }

    public static AppSettings getInstance(Context context) {
        // Only the application context is kept, so an activity passed in is not held by the
        // wrapper.
        return new AppSettings(context.getApplicationContext());
    }

    public boolean isSingleStation() {
        return context.getResources().getBoolean(R.bool.is_single_station);
    }

    public String getApiKey() {
        return context.getString(R.string.api_key);
    }

    /** The record folder, or null when no external storage is available. */
    public File getRecordDir() {
        return context.getExternalFilesDir("records");
    }
}
