/*
 * Thin wrapper over the app's default SharedPreferences for reading and writing strings, ints and
 * booleans. The backing preferences are static and captured by the first constructor call, so
 * every instance shares them. getString and getInt fall back to their defaults while nothing is
 * loaded, and the put methods then do nothing.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public final class PreferenceStore {
    // Default shared preferences, set up once by the first instance
    private static SharedPreferences prefs;

    public final String getString(String name, String def) {
        SharedPreferences sharedPreferences = prefs;
        if (sharedPreferences != null) {
            String it = sharedPreferences.getString(name, def);
            // A null read is replaced by def, so null comes back only when def itself is null.
            if (it != null) {
                def = it;
            }
        }
        return def;
    }

    public final void putInt(String name, int value) {
        SharedPreferences sharedPreferences = prefs;
        SharedPreferences.Editor it = sharedPreferences != null ? sharedPreferences.edit() : null;
        if (it != null) {
            // apply updates memory at once and writes to disk in the background without reporting
            // failure.
            it.putInt(name, value).apply();
        }
    }

    public final int getInt(String name, int def) {
        SharedPreferences sharedPreferences = prefs;
        return sharedPreferences != null ? sharedPreferences.getInt(name, def) : def;
    }

    public final void putString(String name, String value) {
        SharedPreferences sharedPreferences = prefs;
        SharedPreferences.Editor it = sharedPreferences != null ? sharedPreferences.edit() : null;
        if (it != null) {
            it.putString(name, value).apply();
        }
    }

    public final boolean getBoolean(String name, boolean def) {
        SharedPreferences sharedPreferences = prefs;
        return sharedPreferences != null ? sharedPreferences.getBoolean(name, def) : false;
    }

    public PreferenceStore(Context mContext) {
        // Only the first Context is used; later instances reuse the stored preferences.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        }
    }
}
