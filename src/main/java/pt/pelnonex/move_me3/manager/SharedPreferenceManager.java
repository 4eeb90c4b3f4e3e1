/*
 * Wraps one private SharedPreferences file, named in the constructor, with typed reads that take a
 * default and writes of single keys. Each setter opens its own editor and calls apply(), so later
 * reads see the value at once while the disk write happens in the background.
 */
package pt.pelnonex.move_me3.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class SharedPreferenceManager {

    private final SharedPreferences sharedPreferences;

    public SharedPreferenceManager(Context context, String name) {
        sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean containsKey(String key) {
        return sharedPreferences.contains(key);
    }

    /**
     * Reading a key stored with another type throws ClassCastException rather than returning the
     * default.
     */
    public String getValue(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    public boolean getValue(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        return sharedPreferences.getStringSet(key, defaultValue);
    }

    public void setValue(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    public void setValue(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public void setValue(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public void setStringSet(String key, Set<String> value) {
        sharedPreferences.edit().putStringSet(key, value).apply();
    }
}
